/*
 * An activity that implements the method-less MapsCT.View and, on creation, only sets its content
 * view from a layout resource.
 */
package co.com.quasato.midoctorlibrary.classes.autogestion.maps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import co.com.quasato.midoctorlibrary.R;

public class MapsVW extends AppCompatActivity implements MapsCT.View {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_maps_v_w);
    }
}
