package co.com.quasato.midoctorlibrary.classes.chat.list.datasource;

import co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter.FilterVW;
import co.com.quasato.midoctorlibrary.classes.chat.model.Contact;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import java.util.EnumMap;
import java.util.List;

/**
 * Interfaz para contrato
 * @see co.com.quasato.midoctorlibrary.classes.chat.list.ListPT
 *
 */
public interface ListPTDataSource {

    /**
     * Interfaz de devolución
     * @param callback retorna una lista de contactos
     */
    void getContacts(OnFirebaseValue<List<Contact>> callback);

    /**
     * Establecer filtros
     */
    void setFilters(String searchText, EnumMap<FilterVW.FilterTypes, SelectableModel> filters, Boolean showPhoto);

    /**
     * Actualizar datos
     */
    void updateData();

    /**
     * Cerrar listeners activos en firebase
     */
    void finish();
}
