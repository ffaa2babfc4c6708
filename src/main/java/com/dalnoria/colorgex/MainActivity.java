/*
 * Sets up the activity's toolbar as its action bar with the built-in title hidden, since the
 * layout's own title view shows the name. On a fresh start it also adds the fragment into the
 * container.
 */
package com.dalnoria.colorgex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The fragment reads both fields when it creates its view, so they are set first.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        title = (TextView)findViewById(R.id.title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // On recreation the fragment manager restores the fragment from saved state, so adding it
        // again would stack a second copy.
        if(savedInstanceState == null){
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,new MainActivityFragment())
                    .commit();
        }
    }
}
