/*
 * A factory puts the two string resource ids and the position into the arguments bundle.
 * onCreateView reads them back from there, so the page survives fragment recreation.
 */
package com.valbevia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbevia.R;

/**
 * One tutorial page: a title and a text. The root view is tagged with the page position as an
 * Integer, which LoginActivity.IntroPageTransformer reads.
 */
public class TutorialFragment extends Fragment {

    static final String ARG_TEXT = "text_res_id";
    static final String ARG_TITLE = "title_res_id";
    static final String ARG_POSITION = "position";

    /**
     * The text id comes first and the title id second; swapping them swaps what the page shows.
     */
    public static TutorialFragment instantiate(int textResId, int titleResId, int position) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, textResId);
        args.putInt(ARG_TITLE, titleResId);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // The tag is an autoboxed Integer, so a reader must cast it to Integer and not to a
        // primitive or a String.
        view.setTag(getArguments().getInt(ARG_POSITION));
        ((TextView) view.findViewById(R.id.tutorial_title)).setText(getArguments().getInt(ARG_TITLE));
        ((TextView) view.findViewById(R.id.text_view_tutorial)).setText(getArguments().getInt(ARG_TEXT));
        return view;
    }
}
