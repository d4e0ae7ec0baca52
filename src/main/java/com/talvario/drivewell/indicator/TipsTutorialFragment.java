/*
 * Shows one tip page built from a Bundle. newInstance stores two string resource ids, a drawable
 * resource id and the body text under fixed keys, and onCreateView reads them back into the fields
 * and binds them to the inflated layout. The arguments have to be set through newInstance before
 * the view is built, because the title ids go straight to getString.
 */
package com.talvario.drivewell.indicator;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talvario.drivewell.R;

public class TipsTutorialFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView; a value has to be read back under the
     * same key it was stored with.
     */
    public static final String KEY_TITLE  = "TestFragment:Content";
    public static final String KEY_ICON   = "TestFragment:Icon";
    public static final String KEY_BUTTON_TEXT  = "TestFragment:ButtonText";
    public static final String KEY_TITLE_MAIN = "TestFragment:MainTitle";
    public static final String KEY_TITLE_BOTTOM = "TestFragment:BottomTitle";

    public int mTitle;
    public int mIcon;
    public int mMainTitle;
    public String mBottomTitle;

    public RelativeLayout header;
    public String TAG = "TipsTutorialFragment";

    public static TipsTutorialFragment newInstance(int title, int icon, int mainTitle, String bottomTitle) {
        TipsTutorialFragment fragment = new TipsTutorialFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_ICON, icon);
        args.putInt(KEY_TITLE_MAIN, mainTitle);
        args.putString(KEY_TITLE_BOTTOM, bottomTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_driving_tips, container, false);


        // Without arguments the fields keep their previous values, which are 0 and null on a fresh
        // instance.
        if (getArguments() != null){
            mTitle = getArguments().getInt(KEY_TITLE);
            mIcon = getArguments().getInt(KEY_ICON);
            mMainTitle = getArguments().getInt(KEY_TITLE_MAIN);
            mBottomTitle = getArguments().getString(KEY_TITLE_BOTTOM);
        }

        TextView textTitle = view.findViewById(R.id.tip_top_title);
        textTitle.setText(getString(mTitle));

        TextView mainTitle = view.findViewById(R.id.tip_main_title);
        mainTitle.setText(getString(mMainTitle));

        TextView sideTitle = view.findViewById(R.id.tip_body_text);
        sideTitle.setText(mBottomTitle);

        // Lets a long body text scroll inside its own TextView.
        sideTitle.setMovementMethod(new ScrollingMovementMethod());
        header = view.findViewById(R.id.tip_header);

        // The icon id is a drawable set as the header's background, not an image in a separate
        // view.
        header.setBackgroundResource(mIcon);

        return view;
    }
}
