package com.quadatro.h66.freelance.kpd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadatro.h66.freelance.kpd.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the given files full size, one page per file, starting at the given index. Swiping moves
 * to the other files.
 */
public class ViewAttachedFileFragment extends Fragment {

    private static final String ARG_FILES = "files";
    private static final String ARG_INDEX = "index";

    private ArrayList<String> files;
    private int index;

    public static ViewAttachedFileFragment newInstance(ArrayList<String> files, int index) {
        ViewAttachedFileFragment fragment = new ViewAttachedFileFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_FILES, files);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    public ViewAttachedFileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = getArguments().getStringArrayList(ARG_FILES);
        index = getArguments().getInt(ARG_INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_view_attached_file, container, false);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new FilePagerAdapter());
        pager.setCurrentItem(index, false);
        return rootView;
    }

    /**
     * One ImageView per file, loaded with Picasso.
     */
    class FilePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());
            Picasso.with(getActivity())
                    .load(files.get(position))
                    .placeholder(R.drawable.photo_loading)
                    .into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
