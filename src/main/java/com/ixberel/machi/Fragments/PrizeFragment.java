/*
 * Shows a list of prizes fetched through ConnectionService, along with the user's point balance
 * read from Singleton.preferences. Each time the fragment becomes visible, onHiddenChanged calls
 * fetchData and reloadUI. The fetch callback replaces prizeObjects and notifies prizeAdapter,
 * which binds each prize to a PrizeRow. From a row the user can read a prize's long description,
 * or open GainPrizeActivity with that prize's ID when stock remains and the balance covers the
 * price.
 */
package com.ixberel.machi.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixberel.machi.ConnectionService;
import com.ixberel.machi.GainPrizeActivity;
import com.ixberel.machi.PrizeObject;
import com.ixberel.machi.R;
import com.ixberel.machi.Singleton;
import com.ixberel.machi.Views.NoDataView;
import com.ixberel.machi.Views.PrizeRow;

import java.util.ArrayList;

public class PrizeFragment extends HandyFragment {

    ListView prizeListView;
    ProgressBar progressBar;
    TextView machiPointTextView;
    TextView gainMachiPointPromptTextView;
    NoDataView noDataView;
    /**
     * Set back to true on each onCreateView and cleared by the first fetchData call that follows.
     */
    boolean isFirstFetch = true;
    /**
     * Never set back to true, so the network-failure toast appears at most once per fragment
     * instance.
     */
    boolean needShowNetworkUnstableToast = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.prize_fragment, container, false);
        noDataView = (NoDataView) view.findViewById(R.id.noDataView);
        noDataView.setVisibility(View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        machiPointTextView = (TextView) view.findViewById(R.id.machiPointTextView);
        gainMachiPointPromptTextView = (TextView) view.findViewById(R.id.gainMachiPointPromptTextView);
        isFirstFetch = true;

        prizeListView = (ListView) view.findViewById(R.id.prizeListView);
        // prizeAdapter is created as a field initializer, so it already exists here; its rows
        // always reflect the current prizeObjects list.
        prizeListView.setAdapter(prizeAdapter);
        gainMachiPointPromptTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHandyActivity().showAlertDialog(getString(R.string.get_mp_prompt), getString(R.string.get_mp_prompt_content));
            }
        });
        return view;
    }


    public PrizeFragment(){
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Data reloads only when the fragment is shown; hiding it triggers nothing.
        if(!isHidden()) {
            fetchData();
            reloadUI();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void reloadUI(){
        // An unset "machiPoint" counts as 0; a stored 120 displays as the your_mp prefix followed
        // by "120".
        machiPointTextView.setText(getResources().getString(R.string.your_mp) + String.valueOf(Singleton.preferences.getInt("machiPoint", 0)));
    }

    public void fetchData() {
        // The next line shows the bar regardless, so the spinner appears on every fetch, not only
        // the first.
        if(prizeObjects.size() == 0 && isFirstFetch) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.VISIBLE);
        if(isFirstFetch) isFirstFetch = false;

        ConnectionService.getPrizeList(new ConnectionService.PrizeCallback() {
            @Override
            public void onResult(boolean bResult, ArrayList<PrizeObject> objects) {
                // The spinner is hidden whether the request succeeded or failed.
                progressBar.setVisibility(View.GONE);
                if (bResult) {
                    // The list reference is replaced outright; an empty result shows noDataView
                    // instead of rows.
                    prizeObjects = objects;
                    if (prizeObjects.size() == 0) noDataView.setVisibility(View.VISIBLE);
                    else noDataView.setVisibility(View.GONE);
                    reloadData();
                } else {
                    // On failure prizeObjects is left as it was, so previously loaded rows stay on
                    // screen.
                    if(needShowNetworkUnstableToast) getHandyActivity().showNetworkUnstableToast();
                    needShowNetworkUnstableToast = false;
                }
            }
        });
    }

    public void reloadData() {
        prizeAdapter.notifyDataSetChanged();
    }

    boolean isLoadingData = false;
    ArrayList<PrizeObject> prizeObjects = new ArrayList<PrizeObject>();
    BaseAdapter prizeAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Reading the size live means notifyDataSetChanged after prizeObjects is reassigned
            // picks up the new list.
            return prizeObjects.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            // A recycled view is reused only if its class is exactly PrizeRow; any other view is
            // replaced.
            if(rowView == null || !rowView.getClass().equals(PrizeRow.class)) {
                rowView = new PrizeRow(getActivity());
            }
            PrizeRow prizeRow = (PrizeRow) rowView;

            final PrizeObject prizeObject = prizeObjects.get(i);
            prizeRow.reloadUI(prizeObject);
            // Listeners are reattached on every bind so that a recycled row acts on the prize now
            // at this position, captured as final.
            prizeRow.showInfoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getHandyActivity().showAlertDialog(prizeObject.name, prizeObject.longDescription);
                }
            });

            prizeRow.exchangeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks on a sold-out prize with zero remaining do nothing, and no message is
                    // shown.
                    if(prizeObject.remaining == 0) return;

                    int myMachiPoint = Singleton.preferences.getInt("machiPoint", 0);
                    // With 80 points and a price of 100, the not-enough alert is shown; 100
                    // against a price of 100 passes.
                    if(myMachiPoint < prizeObject.price){
                        getHandyActivity().showAlertDialog(getString(R.string.notice), getString(R.string.mp_not_enough_prompt));
                        return;
                    }
                    Intent intent = new Intent().setClass(getActivity(), GainPrizeActivity.class);
                    // Only the prize ID is passed to GainPrizeActivity.
                    intent.putExtra("prizeID", prizeObject.prizeID);
                    startActivity(intent);
                }
            });

            return rowView;
        }
    };

}
