package co.com.quasato.midoctorlibrary.classes.autogestion.affiliateCertificate.data;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseManager {

    private FirebaseDatabase database;

    /**
     * Constructor de la clase
     */
    public FirebaseManager() {
        // The database instance comes from the MiDoctor singleton, so this constructor must run
        // only after that singleton has been configured.
        database = MiDoctor.getInstance().getFir();
    }

    /**
     * Obtener el DocumentNumber por el userID del paciente
     *@param callBack(OnFirebaseValue<String>): Interfaz para capturar la respuesta de firebase
     */
    public void getDocumentNumber(final OnFirebaseValue<String> callBack){
        // The path is built from the current user ID at call time, so a call made before login
        // reads whatever node getUserID() yields then.
        String path = String.format("users/patients/%s/documentNumber", MiDoctor.getInstance().getUserID());
        DatabaseReference reference = database.getReference(path);
        //Consultar una vez
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                //Existe el valor
                if (dataSnapshot.exists()){
                    // A stored value that is not a string makes getValue throw here instead of
                    // reaching the callback.
                    String documentNumber = dataSnapshot.getValue(String.class);
                    //Documento encontrado
                    callBack.onResponse(documentNumber);
                }else{
                    //No existe el número del documento
                    callBack.onResponse(null);
                }
            }

            // A cancelled read and a missing value both reach the callback as null, so callers
            // cannot tell them apart.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                //Error en base de datos
                callBack.onResponse(null);
            }
        });
    }

}
