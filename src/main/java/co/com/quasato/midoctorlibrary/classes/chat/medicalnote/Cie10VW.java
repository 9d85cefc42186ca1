/*
 * Lets the user pick CIE10 codes from a searchable list and hands the picks back to the fragment
 * that opened it. CieAsyncTask reads the codes from a bundled JSON asset. onComplete then fills
 * two RecyclerViews: one with the unpicked codes (cie10List through CieAdapter) and one with the
 * picked codes (selectedList through Cie10SelectedAdapter). Taps in either list arrive in
 * OnCie10Selected, which moves the code, re-sorts and re-applies the current search. onAttach
 * needs a target fragment that implements OnSelectableModelListener, and onDetach passes it a copy
 * of the picks.
 */
package co.com.quasato.midoctorlibrary.classes.chat.medicalnote;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.Toast;

import co.com.quasato.midoctorlibrary.R;
import co.com.quasato.midoctorlibrary.classes.chat.model.CIE10;
import co.com.quasato.midoctorlibrary.classes.general.MiDoctorFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Cie10VW extends MiDoctorFragment implements OnCieListener,OnCie10Selected {
    private static final String tag = Cie10VW.class.getSimpleName();

    RecyclerView cie10RV;

    RecyclerView cie10SelectedRV;

    SearchView searchView;

    FrameLayout loadingView;

    CieAdapter adapter;

    Cie10SelectedAdapter adapterSelected;

    CieAsyncTask cieTask;

    Integer prevSearchCount = 0;

    List<CIE10> originalList = new ArrayList<>();

    OnSelectableModelListener selectableModelListener;

    List<CIE10> selectedList = new ArrayList<>();

    List<CIE10> cie10List = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mdl_chat_cie10_vw, container,false);

        cie10RV = (RecyclerView) view.findViewById(R.id.mdl_chat_cie10_recycler);
        cie10SelectedRV = (RecyclerView) view.findViewById(R.id.mdl_chat_cie10_selected);
        searchView = (SearchView) view.findViewById(R.id.mdl_chat_cie10_searchview);
        loadingView = (FrameLayout) view.findViewById(R.id.mdl_chat_cie10_loading);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
        cie10RV.setLayoutManager(linearLayoutManager);

        LinearLayoutManager linearLayoutManagerSelected = new LinearLayoutManager(view.getContext());
        cie10SelectedRV.setLayoutManager(linearLayoutManagerSelected);

        searchView.setOnQueryTextListener(onQueryTextListener);

        // The list loads off the main thread; both adapters stay null until onComplete, so the
        // search listener does nothing before then.
        getCIE10();

        return view;
    }

    /**
     * If the asset can't be opened, an error toast is shown, goBack leaves the screen at once, and
     * no task is started.
     */
    private void getCIE10(){
        try {
            InputStream inputStream = getResources().getAssets().open("CIE_CO.json");
            cieTask = new CieAsyncTask(inputStream,this);
            cieTask.execute();
        }catch (IOException e){
            Log.e(tag, "getCIE10: " ,e.fillInStackTrace() );
            showToastText(getContext().getString(R.string.mdl_cie10_errorGetList),Toast.LENGTH_LONG);
            mListener.goBack();
        }
    }

    @Override
    public void onComplete(List<CIE10> list) {
        // cie10List and originalList become the same list object, so every removal and addition
        // made in OnCie10Selected shows in both.
        originalList = list;
        cie10List = originalList;
        loadingView.setVisibility(View.GONE);
        adapter = new CieAdapter(cie10List,this);
        cie10RV.setAdapter(adapter);

        adapterSelected = new Cie10SelectedAdapter(selectedList,this);
        cie10SelectedRV.setAdapter(adapterSelected);
    }


    SearchView.OnQueryTextListener onQueryTextListener =  new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            filter(newText);
            return true;
        }

        // Example: with prevSearchCount 3 and new text of length 0, the full list is set back and,
        // since the text is empty, left unfiltered. With text "tos", every code whose full name
        // contains "tos" in any letter case is kept.
        private void filter(final String text) {
            if (adapter == null)
                return;
            // Each new query filters the full list, so a changed or inserted character can bring
            // back codes that the previous query left out. After a deletion the full list is shown
            // again first.
            if (prevSearchCount>text.length())
                //Back to the original list, after backspace by the user

                adapter.setList(cie10List);

            if (text.length()> 0) {
                //Filter for the new query
                List<CIE10> searchList = new ArrayList<>();

                for (CIE10 model: cie10List) {
                    if (model.getFullName().toLowerCase().contains(text.toLowerCase())) {
                        searchList.add(model);
                    }
                }

                adapter.setList(searchList);
            }
            prevSearchCount = text.length();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDetach() {
        // Picks are reported only once the list has loaded, which is when adapter is non-null. A
        // copy is sent so later changes here don't reach the receiver's list.
        if (adapter != null) {
            selectableModelListener.onModelsSelected(new ArrayList<>(selectedList));
        }

        // Cancelling keeps onPostExecute from calling onComplete on a fragment that is going away.
        cieTask.cancel(true);
        selectableModelListener = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        Log.i("FilterList", "onAttach: OK");
        try {
            // The opener sets the target with setTargetFragment; a target that is not an
            // OnSelectableModelListener fails here with a message naming it.
            selectableModelListener = (OnSelectableModelListener) getTargetFragment();
            Log.i("FilterList", "onAttach: OK");
        }catch (ClassCastException ex){
            throw new ClassCastException(getTargetFragment().toString()+ " must implement OnSelectableModelListener");
        }
        super.onAttach(context);
    }

    @Override
    public void OnCie10Selected(int position, boolean isAdd) {
        if (isAdd) {
            // The position refers to the adapter's current list, which may be a filtered search
            // result, so the code is looked up there rather than in cie10List.
            CIE10 selected = adapter.getList().get(position);
            selectedList.add(selected);

            // Every entry with the same code is dropped; walking backwards keeps the indexes still
            // to be visited from shifting after a removal.
            for (int i=cie10List.size()-1;i>=0;i--) {
                if (cie10List.get(i).getCode().equals(selected.getCode()))
                    cie10List.remove(i);
            }

        }else {
            cie10List.add(selectedList.get(position));
            selectedList.remove(position);
        }

        // Codes are ordered by plain string comparison, so a code that comes back returns to its
        // place; for example, "A01" sorts before "A10".
        Collections.sort(cie10List, new Comparator<CIE10>() {
            @Override
            public int compare(CIE10 o1, CIE10 o2) {
                return o1.getCode().compareTo(o2.getCode());
            }
        });

        // The full list is set first, then the current query is submitted again so the filter runs
        // over the changed list and the rows match the search box.
        adapter.setList(cie10List);
        adapter.notifyDataSetChanged();
        searchView.setQuery(searchView.getQuery(),true);

        adapterSelected.setList(selectedList);
        adapterSelected.notifyDataSetChanged();
    }
}
