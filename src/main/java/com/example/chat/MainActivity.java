/*
 * Opens the app and starts either the server or the client chat screen from its buttons, or closes
 * itself.
 */
package com.example.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{

    private Button bserver,bclient,bende;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bserver=findViewById(R.id.bserver);
        bclient=findViewById(R.id.bclient);
        bende = findViewById(R.id.bende);
        bserver.setOnClickListener(this);
        bclient.setOnClickListener(this);
        bende.setOnClickListener(this);


    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The ids are checked independently, so one click matches at most one branch and starts a
        // new activity instance on top of this one.
        if (id == R.id.bserver){
            startActivity(new Intent(this, ServerActivity.class));
        }
        if (id == R.id.bclient){
            startActivity(new Intent(this, ClientActivity.class));
        }
        if(id== R.id.bende){
            finish();
        }
    }
}
