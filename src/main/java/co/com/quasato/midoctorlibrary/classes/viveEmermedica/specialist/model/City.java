/*
 * Holds a city's code, name and state plus its list of SpecialistVive entries, built from JSON by
 * getDoctor and passed between Android components as a Parcelable. getDoctor reads the upper-case
 * NAME, CODE and STATE fields and then walks each value of the SPECIALTIES object, handing each
 * one to SpecialistVive.getSpecialist. Only the three strings travel through a parcel, so a City
 * rebuilt from a parcel has specialists left null.
 */
package co.com.quasato.midoctorlibrary.classes.viveEmermedica.specialist.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class City implements Parcelable {



        public String code;
        public String name;
        public String state;
        public ArrayList<SpecialistVive> specialists;


        public City(String name, ArrayList<SpecialistVive> specialists, String code, String state) {
            this.name = name;
            this.specialists = specialists;
            this.code = code;
            this.state = state;

        }


        /**
         * Reads code, name and state in the same order that writeToParcel writes them; changing
         * one order without the other swaps the values.
         */
        protected City(Parcel in) {
            code = in.readString();
            name = in.readString();
            state = in.readString();
        }

        public static final Creator<City> CREATOR = new Creator<City>() {
            @Override
            public City createFromParcel(Parcel in) {
                return new City(in);
            }

            @Override
            public City[] newArray(int size) {
                return new City[size];
            }
        };

        /**
         * Returns null after printing the stack trace when NAME, CODE, STATE or SPECIALTIES is
         * missing or of the wrong type.
         */
        public static City getDoctor(JSONObject json){
            try {

                ArrayList<SpecialistVive> listSpecialists=new ArrayList<>();
                String name= json.getString("NAME");
                String code = json.getString("CODE");
                String state = json.getString("STATE");
                JSONObject jsonObject1 = json.getJSONObject("SPECIALTIES");

                Iterator<?> keys = jsonObject1.keys();

                while( keys.hasNext() ){
                    String key = (String)keys.next();

                    // A specialty value that is not a JSON object is skipped, and the rest are
                    // still collected.
                    try {

                        listSpecialists.add(SpecialistVive.getSpecialist(jsonObject1.getJSONObject(key)));

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

                // If SPECIALTIES is an empty object, the city is still returned, with an empty
                // specialists list.
                return new City(name,listSpecialists,code,state);

            } catch(JSONException e){
                e.printStackTrace();
            }

            return null;
        }


        @Override
        public int describeContents() {
            // No special objects such as file descriptors are written, so this returns 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order code, name, state must match the Parcel constructor.
            dest.writeString(code);
            dest.writeString(name);
            dest.writeString(state);
        }
    }
