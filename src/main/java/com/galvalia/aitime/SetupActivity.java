/*
 * Shows the stored setup line in an editable box and, on save, writes the box's text to setup.txt
 * in the app's files folder before starting MainActivity again. onCreate fills the box only when
 * the file exists, so a first run shows an empty box. Read and write failures are only printed,
 * and saving still goes on to the restart. readText is static, and the tests also use it to read
 * files the app writes.
 */
package com.galvalia.aitime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SetupActivity extends AppCompatActivity {
    private EditText setup;
    private String txtPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        txtPath = getFilesDir().toString() + "/setup.txt";
        setup = findViewById(R.id.setup);
        try {
            if (new File(txtPath).exists()) setup.setText(readText(txtPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Button save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FileOutputStream fos = new FileOutputStream(txtPath);
                    fos.write(setup.getText().toString().getBytes());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 以新的设定重新启动 MainActivity
                Intent intent = new Intent(SetupActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK ends every activity already in the task, this screen
                // and the old MainActivity included, so only the new MainActivity remains.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * The whole file as text in the platform default charset, as MainActivity writes it.
     */
    public static String readText(String path) throws IOException {
        File file = new File(path);
        // The array is sized from the file length once, and readFully either fills all of it or
        // throws EOFException if the file ends early.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        return new String(data);
    }
}
