/*
 * Lets the user choose one of two themes from a spinner and saves the chosen position as the
 * integer "THEME" in App's shared preferences. The apply button then finishes App.prevma, fetches
 * a new layout inflater into App and starts MA before closing this screen. The spinner position is
 * stored as the theme value, so the label order must match how "THEME" is read.
 */
package com.renravel.ex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class SelectTheme extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.seltheme);

        Spinner sp=(Spinner)findViewById(R.id.spinnerseltheme);
        ArrayList<String> spl=new ArrayList<>();

        // Defaults to 0, the first label, when nothing is stored; used directly as a spinner
        // position.
        int themeused=App.getInstance().sp.getInt("THEME",0);

        spl.add("C\u0432\u0435\u0442\u043b\u0430\u044f");
        spl.add("\u0422\u0435\u043c\u043d\u0430\u044f");
        ArrayAdapter<String> spladapt=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,spl);
        sp.setAdapter(spladapt);
        sp.setSelection(themeused);

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    SharedPreferences.Editor ed=App.getInstance().sp.edit();
                    // Saves on every selection, even before apply is pressed; commit writes
                    // synchronously.
                    ed.putInt("THEME",i);
                    ed.commit();
                }catch (Exception e){

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.findViewById(R.id.btnapplytheme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires App.prevma to be non-null here.
                App.getInstance().prevma.finish();
                App.getInstance().lInflater=(LayoutInflater)App.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                startActivity(new Intent(App.getInstance(),MA.class));
                finish();

            }
        });

    }
}
