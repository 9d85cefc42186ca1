/*
 * Runs a searchable dialog that lists selectable models for one filter type, lets the user pick or
 * clear one, and reports the result to the fragment that opened it. Before showing it, the caller
 * sets list, selectedFilter and selectedModel and makes a FilterListener its target fragment,
 * which onAttach casts and keeps. Search text narrows list to names that contain it, while
 * originalList keeps every entry. A tap on a new entry selects it and closes the dialog; onDismiss
 * then passes the filter type and the selection to the listener.
 */
package co.com.quasato.midoctorlibrary.classes.chat.list.subviews.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.list.util.OnContactSelectedListener;
import co.com.quasato.midoctorlibrary.classes.chat.model.SelectableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterList extends DialogFragment implements OnContactSelectedListener {

    RecyclerView recyclerView;
    SearchView searchView;
    ImageButton btnBack;
    RelativeLayout rvBoxSearch;
    TextView text_Search;

    FilterVW.FilterTypes selectedFilter;
    /**
     * The entries the adapter shows, replaced by a filtered list while a search is active.
     */
    List<SelectableModel> list = new ArrayList<>();
    /**
     * The full set that every search filters; after onCreateView it is the same object as the
     * sorted list.
     */
    List<SelectableModel> originalList = new ArrayList<>();
    FilterAdapter adapter = new FilterAdapter(this);
    FilterListener filterVW;
    SelectableModel selectedModel;
    /**
     * Length of the previous query, used to tell when the query got shorter.
     */
    Integer prevSearchCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mdl_chat_list_filter_list, container, false);
        // Sorted in place by name before originalList takes the same reference, so both start in
        // this order; compareTo is case-sensitive, so uppercase initials sort before lowercase
        // ones.
        Collections.sort(list, new Comparator<SelectableModel>() {
            @Override
            public int compare(SelectableModel o1, SelectableModel o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        recyclerView = v.findViewById(R.id.mdl_chat_list_filter_recycler);
        searchView = v.findViewById(R.id.mdl_chat_list_filter_searchview);
        btnBack = v.findViewById(R.id.mdl_chat_list_filter_list_back);
        rvBoxSearch = v.findViewById(R.id.mdl_chat_list_box_search_list);
        text_Search = v.findViewById(R.id.mdl_list_text_search);

        LinearLayoutManager manager = new LinearLayoutManager(v.getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        btnBack.setOnClickListener(backClick);
        searchView.setOnQueryTextListener(onQueryTextListener);
        searchView.requestFocus();
        rvBoxSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the search box expands the SearchView, as if its icon had
                // been tapped.
                searchView.onActionViewExpanded();
            }
        });

        originalList = list;

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null){
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full width and 96% of the display height; for example, a display 2000 px tall gives
            // 1920 px, truncated by the int cast.
            int height = (int)(size.y*0.96);
            dialog.getWindow().setLayout(width, height);
        }
    }

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The search hint text shows only while the query is empty.
            if (query.isEmpty()) {
                text_Search.setVisibility(View.VISIBLE);
            } else {
                text_Search.setVisibility(View.GONE);
            }
            filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText.isEmpty()) {
                text_Search.setVisibility(View.VISIBLE);
            } else {
                text_Search.setVisibility(View.GONE);
            }
            filter(newText);
            return true;
        }

        private void filter(String query){
            // Every query filters the full list, so a changed or inserted character can bring
            // back items that the previous query left out.
            if(prevSearchCount > query.length()){
                // This reset matters only for an empty query, since a non-empty one always
                // rebuilds list from originalList below. Clearing "ab" to "" finds prevSearchCount
                // 2 > 0 and restores the full list.
                list = originalList;
            }
            if(query.length() > 0){
                List<SelectableModel> filtered = new ArrayList<>();
                for(SelectableModel p : originalList){
                    String name = p.getName();
                    // A case-insensitive substring match on the name: with Ana, Bruno and Carla,
                    // the query "AR" keeps only Carla.
                    if(name.toLowerCase().contains(query.toLowerCase())){
                        filtered.add(p);
                    }
                }

                list = filtered;
            }
            prevSearchCount = query.length();
            // The adapter reads list at bind time, so a full refresh is what shows the new
            // entries.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onContactSelected(Integer selectedIndex) {
        // The index is a position in the shown list, which may be filtered, so it is looked up
        // there and not in originalList.
        final SelectableModel model = list.get(selectedIndex);
        // Tapping the entry that is already selected clears the selection and keeps the dialog
        // open. Any other entry becomes the selection and closes the dialog, which triggers
        // onDismiss.
        if(selectedModel != null && selectedModel.getCode().equals(model.getCode())){
            selectedModel = null;
            adapter.notifyDataSetChanged();
        } else {
            selectedModel = model;
            adapter.notifyDataSetChanged();
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i("FilterList", "onAttach: OK");
        try{
            // The target fragment must implement FilterListener; a wrong type fails here, while
            // attaching, and not later at dismissal.
            filterVW = (FilterListener) getTargetFragment();
            Log.i("FilterList", "onAttach: OK");
        } catch (ClassCastException e) {
            throw new ClassCastException(getTargetFragment().toString() + " must implement NoticeDialogListener");
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        filterVW = null;
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal reports the filter type and the current selection, which may be null;
        // one that arrives after the screen was destroyed (and detached this dialog) reports none.
        if (filterVW != null) {
            filterVW.onFilterSelected(selectedFilter, selectedModel);
        }
        super.onDismiss(dialog);
    }
}
