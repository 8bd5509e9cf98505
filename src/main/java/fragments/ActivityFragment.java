package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cisco.ptt.R;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.PttTransmission;

import java.util.ArrayList;
import java.util.List;

import app.adapter.TransmissionAdapter;

/**
 * Activity tab: the recent talks and receptions, newest first, as the service reports them.
 */
public class ActivityFragment extends Fragment {
    private List<PttTransmission> history = new ArrayList<>();
    private TransmissionAdapter adapter;

    public ActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.history_list);
        listView.setEmptyView(view.findViewById(R.id.history_empty_text));
        setHistory(history);
    }

    /**
     * Shows a copy of the given list (the service goes on adding to its own); null (no service)
     * shows an empty list.
     */
    public void setHistory(List<PttTransmission> transmissions) {
        history = transmissions != null ? new ArrayList<>(transmissions) : new ArrayList<>();
        View view = getView();
        if (view == null) {
            adapter = null;
            return;
        }
        adapter = new TransmissionAdapter(view.getContext(), history);
        ((ListView) view.findViewById(R.id.history_list)).setAdapter(adapter);
    }

    public void refreshHistory() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the service's history and the list shown. A list with entries came from the running
     * service, whose history then exists to be cleared.
     */
    public void clearHistory() {
        if (!history.isEmpty()) {
            PttData.clearTransmissions();
        }
        history.clear();
    }
}
