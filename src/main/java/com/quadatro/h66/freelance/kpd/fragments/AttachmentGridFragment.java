package com.quadatro.h66.freelance.kpd.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.quadatro.h66.freelance.kpd.R;
import com.quadatro.h66.freelance.kpd.units.AttachedFile;
import com.quadatro.h66.freelance.kpd.widgets.GridViewAdapter;

import java.util.ArrayList;

/**
 * Grid of a question's attached files. A tap on a cell hands the whole list and the cell's
 * position to the host.
 */
public class AttachmentGridFragment extends Fragment {

    private static final String ARG_FILES = "files";

    private ArrayList<AttachedFile> files;
    private OnFragmentInteractionListener mListener;

    public static AttachmentGridFragment newInstance(ArrayList<AttachedFile> files) {
        AttachmentGridFragment fragment = new AttachmentGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILES, files);
        fragment.setArguments(args);
        return fragment;
    }

    public AttachmentGridFragment() {
        // Required empty public constructor
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = (ArrayList<AttachedFile>) getArguments().getSerializable(ARG_FILES);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attachment_grid, container, false);
        GridView gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setAdapter(new GridViewAdapter(getActivity(), R.layout.item_attachment_grid, files));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onOpenAttachmment(files, position);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onOpenAttachmment(ArrayList<AttachedFile> files, int position);
    }
}
