package com.quadatro.h66.freelance.kpd.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.fragments.AttachmentGridFragment;
import com.quadatro.h66.freelance.kpd.fragments.ViewAttachedFileFragment;
import com.quadatro.h66.freelance.kpd.units.AttachedFile;
import com.quadatro.h66.freelance.kpd.units.Question;

import java.util.ArrayList;

/**
 * Displays the file list passed in the "files" extra, starting at the "index" extra (default 0).
 * Without "files", a "question" extra shows the grid of that question's attached files.
 */
public class ViewAttachmentActivity extends AppCompatActivity implements AttachmentGridFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_attachment);
        TextView aCount = (TextView)findViewById(R.id.nAttached);
        ArrayList<String> fileArray = getIntent().getStringArrayListExtra("files");
        int index = getIntent().getIntExtra("index", 0);
        Question question = (Question) getIntent().getSerializableExtra("question");
        // Without a file list or a question, neither the count text nor the fragment is set.
        if (fileArray != null) {
            aCount.setText(String.format(getString(R.string.no_of_files_attached), fileArray.size()));
            // replace keeps a single viewer fragment in the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    ViewAttachedFileFragment.newInstance(fileArray, index)).commit();
        } else if (question != null) {
            aCount.setText(String.format(getString(R.string.no_of_files_attached), question.getAttachedFiles().size()));
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    AttachmentGridFragment.newInstance(question.getAttachedFiles())).commit();
        }
    }

    /**
     * Opens the viewer at the tapped file. Back returns to the grid.
     */
    @Override
    public void onOpenAttachmment(ArrayList<AttachedFile> files, int position) {
        ArrayList<String> paths = new ArrayList<>();
        for (AttachedFile f : files) {
            paths.add(f.getFilePath());
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                ViewAttachedFileFragment.newInstance(paths, position)).addToBackStack(null).commit();
    }
}
