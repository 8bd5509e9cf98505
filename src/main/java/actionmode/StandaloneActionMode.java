/*
 * Implements an ActionMode on top of an ActionBarContextView: title, subtitle and custom view are
 * written to and read back from that view. The mode's menu is a MenuBuilder whose item clicks and
 * mode changes come back through the MenuBuilder.Callback methods and are passed on to the
 * ActionMode.Callback. invalidate asks that callback to prepare the menu again, and finish tells
 * it once that the mode is destroyed.
 */
package actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;

import java.lang.ref.WeakReference;

public class StandaloneActionMode extends ActionMode
        implements MenuBuilder.Callback {
    /**
     * Set by the first finish call, so later calls return without telling the callback a second
     * time.
     */
    private boolean finished;
    private MenuBuilder menu;
    private Context context;
    private ActionBarContextView contextView;
    private ActionMode.Callback callback;
    /**
     * Held weakly so the mode does not keep the custom view alive; getCustomView gives null after
     * setCustomView(null) or once the view is collected.
     */
    private WeakReference<View> viewRef;
    private boolean titleOptional;

    public StandaloneActionMode(Context context,
                                ActionBarContextView contextView,
                                ActionMode.Callback callback,
                                boolean titleOptional) {
        this.context = context;
        this.contextView = contextView;
        this.callback = callback;
        // The menu reports selections and mode changes back to this object.
        this.menu = new MenuBuilder(contextView.getContext()).setDefaultShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        this.menu.setCallback(this);
        this.titleOptional = titleOptional;
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
        // Re-runs onPrepareActionMode so the callback can update the items before the overflow
        // menu is shown.
        invalidate();
        this.contextView.showOverflowMenu();
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return this.callback.onActionItemClicked(this, menuItem);
    }

    @Override
    public void finish() {
        if (this.finished) {
            return;
        }
        this.finished = true;
        this.callback.onDestroyActionMode(this);
    }

    @Override
    public View getCustomView() {
        WeakReference<View> ref = this.viewRef;
        return ref != null ? ref.get() : null;
    }

    @Override
    public Menu getMenu() {
        return this.menu;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // A new inflater on each call, built on the context view's context, which is the same
        // context the menu was built with.
        return new SupportMenuInflater(this.contextView.getContext());
    }

    @Override
    public CharSequence getSubtitle() {
        return this.contextView.getSubtitle();
    }

    @Override
    public CharSequence getTitle() {
        return this.contextView.getTitle();
    }

    @Override
    public void invalidate() {
        this.callback.onPrepareActionMode(this, this.menu);
    }

    @Override
    public boolean isTitleOptional() {
        return this.contextView.isTitleOptional();
    }

    @Override
    public void setCustomView(View view) {
        this.contextView.setCustomView(view);
        this.viewRef = view != null ? new WeakReference<>(view) : null;
    }

    @Override
    public void setSubtitle(int resId) {
        // Resource ids resolve through the constructor's context, not the context view's.
        setSubtitle(this.context.getString(resId));
    }

    @Override
    public void setSubtitle(CharSequence charSequence) {
        this.contextView.setSubtitle(charSequence);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(this.context.getString(resId));
    }

    @Override
    public void setTitle(CharSequence charSequence) {
        this.contextView.setTitle(charSequence);
    }

    @Override
    public void setTitleOptionalHint(boolean titleOptional) {
        // Records the hint in the base class as well as on the view; isTitleOptional reads it back
        // from the view.
        super.setTitleOptionalHint(titleOptional);
        this.contextView.setTitleOptional(titleOptional);
    }

}
