package com.quadatro.h66.freelance.kpd.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.AttachmentGridFragment;
import com.quadatro.h66.freelance.kpd.fragments.ViewAttachedFileFragment;
import com.quadatro.h66.freelance.kpd.units.AttachedFile;

import java.util.ArrayList;

/**
 * Displays the file list passed in the "files" extra, starting at the "index" extra (default 0).
 */
public class ViewAttachmentActivity extends AppCompatActivity implements AttachmentGridFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attachment);
        TextView aCount = (TextView)findViewById(R.id.nAttached);
        ArrayList<String> fileArray = getIntent().getStringArrayListExtra("files");
        int index = getIntent().getIntExtra("index", 0);
        // Without a file list, neither the count text nor the fragment is set.
        if (fileArray != null) {
            aCount.setText(String.format(getString(R.string.no_of_files_attached), fileArray.size()));
            // replace keeps a single viewer fragment in the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    ViewAttachedFileFragment.newInstance(fileArray, index)).commit();
        }
    }

    @Override
    public void onOpenAttachmment(ArrayList<AttachedFile> file, int position) {

    }
}
