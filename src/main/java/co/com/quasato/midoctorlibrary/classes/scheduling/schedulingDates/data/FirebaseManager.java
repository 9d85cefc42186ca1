/*
 * Reads available appointment slots once from the Firebase Realtime Database and turns them into
 * DayType.IS_DATE models. getListDates reads the node appointment/available/<idMedico>/<date> a
 * single time. Each child key is a start hour, and each grandchild is a slot carrying BA,
 * quantity, startTime and endTime. Only slots whose BA equals idAgreement and whose quantity is
 * above zero are kept. The callback gets a possibly empty list, or null when the node is missing
 * or the read is cancelled.
 */
package co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.data;

import android.support.annotation.NonNull;
import android.util.Log;

import co.com.quasato.midoctorlibrary.api.MiDoctor;
import co.com.quasato.midoctorlibrary.classes.general.OnFirebaseValue;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.DayType;
import co.com.quasato.midoctorlibrary.classes.scheduling.schedulingDates.model.SchedulingDatesModel;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class FirebaseManager {

    //region Atributos
    private FirebaseDatabase database;
    //endregion

    public FirebaseManager(){
        database = MiDoctor.getInstance().getFir();
    }

    public void getListDates(final String idMedico, final String date, final String idAgreement, final OnFirebaseValue<ArrayList<SchedulingDatesModel>> callback){
        String pathToReference = String.format("appointment/available/%s/%s", idMedico, date);
        database.getReference(pathToReference).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    ArrayList<SchedulingDatesModel> listDates = new ArrayList<>();
                    for(DataSnapshot data : dataSnapshot.getChildren()){
                        // The try wraps a whole hour: a failed cast, unboxing or parse drops the
                        // rest of that hour's slots. Examples are a non-numeric key or a quantity
                        // stored as a decimal or missing. Slots already added and later hours
                        // stay.
                        try {
                            Log.d("TEST_DATES","Data: "+data);
                            for (DataSnapshot dataHour : data.getChildren()) {
                                // hasChild guards the getValue call, so slots without BA are
                                // skipped rather than throwing.
                                if(dataHour.hasChild("BA") && dataHour.child("BA").getValue().equals(idAgreement)) {
                                    // A slot with quantity 0 is skipped, while quantity 3 is kept.
                                    if((Long)dataHour.child("quantity").getValue()>0){
                                        SchedulingDatesModel model = new SchedulingDatesModel();
                                        model.setDate(date);
                                        // The hour key is parsed as a number, so key "8" gives
                                        // startHour 8.
                                        model.setStartHour(Long.parseLong(data.getKey()));
                                        model.setStartTime((Long)dataHour.child("startTime").getValue());
                                        model.setFinishHour((Long)dataHour.child("endTime").getValue());
                                        model.setQuantity((Long)dataHour.child("quantity").getValue());
                                        model.setIdAgreement((String)dataHour.child("BA").getValue());
                                        model.setDayType(DayType.IS_DATE);
                                        listDates.add(model);
                                    }
                                }
                            }
                        }catch (Exception e){
                            Log.d("TEST_FIREBASE","Error: "+e);
                        }
                    }
                    callback.onResponse(listDates);
                }else{
                    callback.onResponse(null);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                callback.onResponse(null);
            }
        });
    }
}
