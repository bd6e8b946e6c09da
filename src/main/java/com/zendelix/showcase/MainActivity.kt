package com.zendelix.showcase

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendelix.alpenverein.R

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
    }
}
