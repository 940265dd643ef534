package com.elremex.android.common;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The help menu activity
 *
 *
 */
public class HelpActivity extends BaseActivity
{
    //  ************************************************************************
    //  Variables
    //  ************************************************************************

    /** The resource id of the raw file to open */
    public int fileResourceId;
    /** The title to show */
    public String title;
    /** The resource id of the icon to show */
    public int iconId;

    //  ************************************************************************
    //  Helpers
    //  ************************************************************************
    //  The name used in the log tag of this activity
    @Override
    public final String getActivityName() {
        return "HelpActivity";
    }


    //  ************************************************************************
    //  Lifecycle
    //  ************************************************************************
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This runs getActivityName and onInitialize before the extras below are read.
        super.onCreate(savedInstanceState);

        //  Read in the parameters
        Intent intent = getIntent();

        //  Are there extra values?
        fileResourceId = intent.getIntExtra("fileResourceId", -1);
        // -1 marks a missing extra for both ids.
        iconId = intent.getIntExtra("iconId", -1);
        title = intent.getStringExtra("title");

        //  Don't continue without a resource ID
        if (fileResourceId < 0) {
            // Without a resource id, no layout is set and the activity stays empty.
            return;
        }

        //  Now continue
        setContentView(R.layout.help);

        if (title != null) {
            TextView t = findViewById(R.id.textView1);
            t.setText(title);
        }
        // Only positive ids are used, so a missing extra (-1) and 0 are skipped.
        if (iconId > 0) {
            ImageView i = findViewById(R.id.imageView1);
            i.setImageResource(iconId);
        }

        //  ********************************************************************
        //  Show the content in the webview
        //  ********************************************************************
        WebView w = findViewById(R.id.web_engine);

        String content = "";
        try {
            // The reader uses the platform default charset, not the UTF-8 given to the web view.
            BufferedReader br = new BufferedReader(
                new InputStreamReader(getResources().openRawResource(fileResourceId)));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line breaks, so each line gets its own back: a word ending one
                // line stays apart from the next.
                content += line + "\n";
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the page shows this text instead of the partial content.
            content = "Failed loading web page!";
        }

        // Taken as it is: loadData would read '#' and '%' as URL escapes.
        w.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }


}
