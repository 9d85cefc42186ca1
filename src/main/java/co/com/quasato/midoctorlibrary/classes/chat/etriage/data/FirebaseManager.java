/*
 * Writes chatbot care requests to Firebase Realtime Database and reads patient photos from it.
 * createCase flattens a beneficiary's fields into a map, pushes it under a pending-queue path and
 * reports success or failure as a Boolean. getPatientPhoto reads a photo link once by document
 * number and reports it as a Uri or null. Both report through an OnManagerResponse callback.
 */
package co.com.quasato.midoctorlibrary.classes.chat.etriage.data;

import android.net.Uri;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.beneficiary.data.model.Beneficiary;
import co.com.quasato.midoctorlibrary.classes.chat.etriage.ETriagePT;
import co.com.quasato.midoctorlibrary.classes.general.OnManagerResponse;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class FirebaseManager {

  private FirebaseDatabase database;

  public FirebaseManager() {
    // Uses the database of the default Firebase app, so that app must be initialized before
    // construction.
    this.database = FirebaseDatabase.getInstance(FirebaseApp.getInstance());
  }

  public void createCase(final Beneficiary beneficiary, String newUserId,
                         String sessionId, ETriagePT.TypeCases typeCases,
                         final OnManagerResponse<Boolean> onManagerResponse) {

    HashMap<String, Object> data = new HashMap<>();
    HashMap<String, Object> userData = new HashMap<>();
    // Any missing key in completeData or personalData throws JSONException, which reports false
    // and writes nothing.
    try {
      userData.put("reasonArrival", "AP-1");
      userData.put("reasonForConsultation", "Atención médica solicitada por APP");
      userData.put("mobile", beneficiary.phone);
      userData.put("birthdate", beneficiary.birthDate);
      userData.put("documentType", beneficiary.documentType);
      userData.put("documentNumber", beneficiary.documento);
      // Pregnancy is stored as the string "false", not a boolean.
      userData.put("userPregnancy", "false");

      data.put("userData", userData);
      data.put("idUser", newUserId);
      data.put("municipalityCode", beneficiary.completeData.getString("COD_MPIO_BENE"));
      data.put("headquartersCode", beneficiary.completeData.getString("COD_SEDE"));
      data.put("policyID", beneficiary.completeData.getString("ID_POLIZA"));
      data.put("rmtCont", beneficiary.completeData.getString("RMT_CONT"));
      data.put("rmtRccb", beneficiary.completeData.getString("RMT_RCCB"));
      data.put("rmtRcoc", beneficiary.completeData.getString("RMT_RCOC"));

      data.put("neighborhoodCode", beneficiary.personalData.getString("COD_BARR_BENE"));
      data.put("address", beneficiary.address);
      // The document number appears both here and inside userData.
      data.put("documentNumber", beneficiary.documento);
      data.put("gender", beneficiary.personalData.getString("SEX_BENE"));
      data.put("phone", beneficiary.phone);
      data.put("type", "create");
      // Any other case type leaves typeServiceChatBot out of the map.
      if (typeCases == ETriagePT.TypeCases.Phone) {
        data.put("typeServiceChatBot", "phone");
      } else if (typeCases == ETriagePT.TypeCases.Assistance) {
        data.put("typeServiceChatBot", "assistance");
      }
      data.put("typeService", "chatbot");
      // Milliseconds are multiplied by 1000, so 2,000 ms is stored as 2,000,000.
      data.put("yearMonth", new Date().getTime() * 1000);
      data.put("sessionId", sessionId);
      Log.i("FirebaseManager", "createCase: " + data);
    } catch (JSONException e) {
      onManagerResponse.onResponse(false);
      return;
    }

    // push() adds a child with a generated key, so each call queues a separate request; the
    // listener fires once the write is accepted or rejected.
    database.getReference("/queues/pending/newAtenttions").push().setValue(data,
      new DatabaseReference.CompletionListener() {
        @Override
        public void onComplete(DatabaseError databaseError,
                               DatabaseReference databaseReference) {
          if (databaseError != null) {
            Log.e("FirebaseManager", "onComplete: ", databaseError.toException());
            onManagerResponse.onResponse(false);
          } else {
            onManagerResponse.onResponse(true);
          }
        }
      });
  }

  public void getPatientPhoto(String documentNumber, final OnManagerResponse<Uri> onManagerResponse) {
    // The document number becomes one path segment; for example "123" reads
    // /userSearch/patients/123/photo.
    String path = String.format("/userSearch/patients/%s/photo", documentNumber);
    // Reads the value once; no listener stays attached.
    database.getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
          String photoURI = dataSnapshot.getValue(String.class);
          onManagerResponse.onResponse(Uri.parse(photoURI));
        } else {
          onManagerResponse.onResponse(null);
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // A cancelled read reports null, the same as an absent photo, so callers can't tell them
        // apart.
        onManagerResponse.onResponse(null);
      }
    });
  }
}
