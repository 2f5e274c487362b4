package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import it.valrevan.tftpcs.TftpService;

/** A task list button: sends its TftpService action, with the id held in the button's tag. */
public class TaskActionListener implements View.OnClickListener {
    public final String action;
    public final String idExtra;

    public TaskActionListener(TftpTaskListFragment.TaskListAdapter adapter, String action, String idExtra) {
        this.action = action;
        this.idExtra = idExtra;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent intent = new Intent(context, TftpService.class).setAction(action);
        // With an id extra, the button's tag must hold an Integer; it is sent as an int.
        if (idExtra != null)
            intent.putExtra(idExtra, (Integer) view.getTag());
        context.startService(intent);
    }
}
