/*
 * Reads the CIE10 code list off the main thread. The stream is read as UTF-8 text and parsed as a
 * JSON array of objects with CODE and NAME, and each object becomes a CIE10. onPostExecute then
 * hands the list, or null after a read or parse error, to the listener unless the task was
 * cancelled. The stream is closed on every path through doInBackground.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

import android.os.AsyncTask;
import android.util.Log;

import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CieAsyncTask extends AsyncTask<Void,Float,List<CIE10>> {

    private static final String TAG = CieAsyncTask.class.getSimpleName();

    InputStream inputStream;
    OnCieListener listener;

    public CieAsyncTask(InputStream inputStream,OnCieListener listener) {
        this.inputStream = inputStream;
        this.listener = listener;
    }

    @Override
    protected List<CIE10> doInBackground(Void... voids) {
        try {
            // The 8 passed here is the reader's buffer size in characters.
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream, StandardCharsets.UTF_8),8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                // Cancellation is checked for each line and for each array entry, and ends the
                // work with null.
                if (isCancelled()) return null;
                sb.append(line).append("\n");
            }

            String json = sb.toString();

            try {
                List<CIE10> cie10List = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(json);

                for (int i = 0; i < jsonArray.length(); i++){
                    if (isCancelled()) return null;

                    // A missing CODE or NAME makes getString throw JSONException, which ends the
                    // whole parse with null; only a NoSuchFieldException from the CIE10
                    // constructor skips just that entry.
                    try {
                        JSONObject object = jsonArray.getJSONObject(i);
                        CIE10 cie = new CIE10(object.getString("CODE"),object.getString("NAME"));

                        cie10List.add(cie);
                    }catch (NoSuchFieldException ex){
                        Log.i(TAG, "doInBackground: No Code or Name");
                    }

                }

                Log.i(TAG, "doInBackground: READY!!!!");
                return cie10List;

            } catch (JSONException e) {
                Log.e(TAG, "getCIE10: JSON ERROR",e.fillInStackTrace() );
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "getCIE10: " ,e.fillInStackTrace() );
            return null;
        }finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            }catch (Exception ex){
                Log.e(TAG, "doInBackground finally: ", ex.fillInStackTrace());
            }
        }
    }

    @Override
    protected void onPostExecute(List<CIE10> cie10List) {
        // A cancelled task never reaches the listener, so a fragment that has gone is not updated.
        if (!isCancelled())
            listener.onComplete(cie10List);

        super.onPostExecute(cie10List);
    }
}
