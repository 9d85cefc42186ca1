/*
 * Holds one specialty's name and code. getSpecialist builds it from a JSON object, and as a
 * Parcelable it carries code first and then name.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistVive  implements Parcelable {



        public String code;
        public String name;



    public SpecialistVive(String name, String code) {
        this.name = name;
        this.code = code;

    }


    /**
     * Reads code and then name, mirroring writeToParcel.
     */
    protected SpecialistVive(Parcel in) {
        code = in.readString();
        name = in.readString();
    }

    public static final Creator<SpecialistVive> CREATOR = new Creator<SpecialistVive>() {
        @Override
        public SpecialistVive createFromParcel(Parcel in) {
            return new SpecialistVive(in);
        }

        @Override
        public SpecialistVive[] newArray(int size) {
            return new SpecialistVive[size];
        }
    };

        /**
         * Reads the lower-case keys "name" and "code", unlike the upper-case keys City reads. It
         * returns null after printing the stack trace when either key is missing.
         */
        public static SpecialistVive getSpecialist(JSONObject json){
            try {


                String name= json.getString("name");
                String code = json.getString("code");

                return new SpecialistVive(name,code);

            } catch(JSONException e){
                e.printStackTrace();
            }

            return null;
        }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay code then name to match the Parcel constructor.
        dest.writeString(code);
        dest.writeString(name);
    }
}
