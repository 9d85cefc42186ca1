/*
 * An immutable invoice value that can travel through a Parcel. writeToParcel and the Parcel
 * constructor use the same field order: number, name, price, date time and status.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.invoiceList;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One of the patient's last invoices (from selfManagement/obtainLastsBills): number, holder's
 * name, total value (a numeric string), date and status ("PAGADA" or "PENDIENTE DE PAGO").
 * Parcelable so the list travels in the arguments of InvoiceListVW; the date is parcelled as its
 * time in milliseconds, -1 when there is none.
 */
public class InvoiceModel implements Parcelable {

    /**
     * Must not be null when the object is parcelled, because writeLong unboxes it.
     */
    private Long invoiceNumber;
    private String userName;
    /**
     * Kept as text exactly as received. No arithmetic is done on it here.
     */
    private String price;
    private Date date;
    private String status;

    public InvoiceModel(Long invoiceNumber, String userName, String price, Date date, String status) {
        this.invoiceNumber = invoiceNumber;
        this.userName = userName;
        this.price = price;
        this.date = date;
        this.status = status;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one side without the other would
     * shift every field that follows.
     */
    protected InvoiceModel(Parcel in) {
        invoiceNumber = in.readLong();
        userName = in.readString();
        price = in.readString();
        long time = in.readLong();
        // -1 is the marker that writeToParcel uses for a missing date, so it is turned back into
        // null.
        date = time == -1 ? null : new Date(time);
        status = in.readString();
    }

    /**
     * Android uses this to rebuild single objects and arrays from a Parcel.
     */
    public static final Creator<InvoiceModel> CREATOR = new Creator<InvoiceModel>() {
        @Override
        public InvoiceModel createFromParcel(Parcel in) {
            return new InvoiceModel(in);
        }

        @Override
        public InvoiceModel[] newArray(int size) {
            return new InvoiceModel[size];
        }
    };

    public Long getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getUserName() {
        return userName;
    }

    public String getPrice() {
        return price;
    }

    public Date getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(invoiceNumber);
        dest.writeString(userName);
        dest.writeString(price);
        // Writes -1 in place of a null date, since a long cannot carry null.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeString(status);
    }
}
