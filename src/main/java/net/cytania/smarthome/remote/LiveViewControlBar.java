/*
 * Drives the live view's row of control buttons. It finds each button's layout and label in a
 * given root view, sets every label to the shared typeface with a selected or plain string, and
 * attaches one click listener per button. The selection state lives in the ActivityLiveView_v3
 * host: the current button id, the control tab, the selected item and both pagers; this class only
 * reads and writes it. The constructor must run bindViews before it builds the
 * ControlPagerAdapter. Each listener then swaps the label states, picks the tab for its button,
 * and rebuilds the control pager and the sub pager.
 */
package net.cytania.smarthome.remote;

import android.app.Fragment;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cytania.smarthome.ActivityLiveView_v3;
import net.cytania.smarthome.ActivityMain;
import net.cytania.smarthome.CameraConnection;
import net.cytania.smarthome.R;

/**
 * Keeps no selection of its own: listeners ask the host for the current button id on every click,
 * so a change the host makes elsewhere is seen by the next click.
 */
public class LiveViewControlBar
{
    /**
     * Used only to resolve string resources for the labels.
     */
    private Context context;
    private ActivityLiveView_v3 liveView;
    private LinearLayout defenseLayout = null;
    private LinearLayout multimediaLayout = null;
    private LinearLayout healthLayout = null;
    private LinearLayout ecoLayout = null;
    private LinearLayout spareLayout = null;
    private LinearLayout spareLayout2 = null;
    private LinearLayout sceneLayout = null;
    private LinearLayout switchLayout = null;
    private LinearLayout applianceLayout = null;
    public TextView defenseText = null;
    public TextView multimediaText = null;
    public TextView ecoText = null;
    public TextView healthText = null;
    public TextView sceneText = null;
    public TextView switchText = null;
    public TextView applianceText = null;
    private TextView spareText = null;
    private TextView spareText2 = null;

    private ControlPagerAdapter mAdapter;
    private int[][] typeMap;
    /**
     * When null, every listener stops at its first check and the defense label is never set, so
     * the bar stays inert.
     */
    private CameraConnection connection;

    // Control button ids: 0 defense, 1 switch, 2 appliance, 3 multimedia, 4 health, 5 scene, 6 eco

    private OnClickListener switchClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // A missing connection makes the click a no-op; each listener starts with this guard.
            if(connection == null)
                return;
            // Re-clicking the selected button returns early, so the pagers are not rebuilt and the
            // user keeps the current page.
            if(liveView.getCtrlBtn() == 1)
                return;
            // The old label must be reset before setCtrlBtn, because the id passed here is read
            // from the host and still names the previous button; swapping the two lines would
            // leave two labels looking selected.
            updateLabelText(liveView.getCtrlBtn(), false);
            liveView.setCtrlBtn(1);
            updateLabelText(liveView.getCtrlBtn(), true);
            // Switch shares control tab 5 with defense, as in the constructor's mapping.
            liveView.setCtrlTab(5);
            // -1 clears any item picked under the previous button, so the new pages do not start
            // with a stale selection.
            liveView.setSelectedItem(-1);
            // The adapter is notified and then set again, so the control pager rebuilds its pages
            // for the new tab instead of showing the old tab's pages.
            mAdapter.notifyDataSetChanged();
            if(liveView.getCtrlPager() != null)
            {
                liveView.getCtrlPager().setAdapter(mAdapter);
                liveView.getCtrlPager().setCurrentItem(0);
            }
            // Sub page mode 1 is set before the sub pager's adapter is refreshed, so the rebuilt
            // sub pages are created in that mode.
            liveView.setSubPageMode(1);
            liveView.getSubPagerAdapter().notifyDataSetChanged();
            liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());
            liveView.getSubPager().setCurrentItem(0);
        }
    };

    private OnClickListener sceneClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // prepareScenePanel runs on every scene click, before the connection and
            // already-selected checks, so it also runs with a null connection or when scene is
            // already the selected button.
            liveView.prepareScenePanel();
            if(connection == null)
                return;
            if(liveView.getCtrlBtn() == 5)
                return;
            updateLabelText(liveView.getCtrlBtn(), false);
            liveView.setCtrlBtn(5);
            updateLabelText(liveView.getCtrlBtn(), true);
            // Example: with defense (0) selected, a scene click resets label 0 to its plain
            // string, sets button 5, marks the scene label selected, and moves the host to tab 4.
            liveView.setCtrlTab(4);
            liveView.setSelectedItem(-1);
            mAdapter.notifyDataSetChanged();
            if(liveView.getCtrlPager() != null) {
                liveView.getCtrlPager().setAdapter(mAdapter);
                liveView.getCtrlPager().setCurrentItem(0);
            }
            liveView.setSubPageMode(1);
            liveView.getSubPagerAdapter().notifyDataSetChanged();
            liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());
            liveView.getSubPager().setCurrentItem(0);
        }
    };

    private OnClickListener multimediaClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(connection == null)
                return;
            if(liveView.getCtrlBtn() == 3)
                return;
            Log.i("ActivityLiveView", "lvdefenseOnClickListener CTRL_BTN_SURVEILLANCE");
            updateLabelText(liveView.getCtrlBtn(), false);
            liveView.setCtrlBtn(3);
            updateLabelText(liveView.getCtrlBtn(), true);
            // Tab 2 is shared by multimedia, eco and health (id 4).
            liveView.setCtrlTab(2);
            liveView.setSelectedItem(-1);
            mAdapter.notifyDataSetChanged();
            if(liveView.getCtrlPager() != null)
            {
                liveView.getCtrlPager().setAdapter(mAdapter);
                liveView.getCtrlPager().setCurrentItem(0);
            }
            liveView.setSubPageMode(1);
            liveView.getSubPagerAdapter().notifyDataSetChanged();
            liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());
            // With more than one sub page the pager opens on page 1, otherwise on page 0. For
            // example, a count of 3 lands on page 1 and a count of 1 lands on page 0.
            if(liveView.getSubPageCount() > 1) {
                liveView.getSubPager().setCurrentItem(1);
            }else
                liveView.getSubPager().setCurrentItem(0);
        }
    };

    private OnClickListener ecoClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(connection == null)
                return;
            if(liveView.getCtrlBtn() == 6)
                return;
            updateLabelText(liveView.getCtrlBtn(), false);
            liveView.setCtrlBtn(6);
            updateLabelText(liveView.getCtrlBtn(), true);
            liveView.setCtrlTab(2);
            liveView.setSelectedItem(-1);
            mAdapter.notifyDataSetChanged();
            if(liveView.getCtrlPager() != null)
            {
                liveView.getCtrlPager().setAdapter(mAdapter);
                liveView.getCtrlPager().setCurrentItem(0);
            }
            liveView.setSubPageMode(1);
            liveView.getSubPagerAdapter().notifyDataSetChanged();
            liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());
            liveView.getSubPager().setCurrentItem(0);
            // Only the eco and appliance listeners turn on scan scrolling. The other listeners do
            // not change this setting, so it stays on after switching away from those two buttons.
            liveView.getSubPager().setScanScroll(true);
        }
    };

    private OnClickListener defenseClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(connection == null)
                return;
            if(liveView.getCtrlBtn() == 0)
                return;
            Log.i("ActivityLiveView", "lvdefenseOnClickListener CTRL_BTN_ALARM");
            updateLabelText(liveView.getCtrlBtn(), false);
            liveView.setCtrlBtn(0);
            updateLabelText(liveView.getCtrlBtn(), true);
            // Defense maps to tab 5, matching the constructor's mapping for id 0.
            liveView.setCtrlTab(5);
            liveView.setSelectedItem(-1);
            mAdapter.notifyDataSetChanged();
            if(liveView.getCtrlPager() != null)
            {
                liveView.getCtrlPager().setAdapter(mAdapter);
                liveView.getCtrlPager().setCurrentItem(0);
            }
            liveView.setSubPageMode(1);
            liveView.getSubPagerAdapter().notifyDataSetChanged();
            liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());
            liveView.getSubPager().setCurrentItem(0);
        }
    };

    private OnClickListener applianceClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(connection == null)
                return;
            if(liveView.getCtrlBtn() == 2)
                return;
            updateLabelText(liveView.getCtrlBtn(), false);
            liveView.setCtrlBtn(2);
            updateLabelText(liveView.getCtrlBtn(), true);
            // Appliance is the only button that maps to tab 3.
            liveView.setCtrlTab(3);
            liveView.setSelectedItem(-1);
            mAdapter.notifyDataSetChanged();
            if(liveView.getCtrlPager() != null)
            {
                liveView.getCtrlPager().setAdapter(mAdapter);
                liveView.getCtrlPager().setCurrentItem(0);
            }
            liveView.setSubPageMode(1);
            liveView.getSubPagerAdapter().notifyDataSetChanged();
            liveView.getSubPager().setAdapter(liveView.getSubPagerAdapter());
            liveView.getSubPager().setCurrentItem(0);
            liveView.getSubPager().setScanScroll(true);
        }
    };

    /**
     * Sets one button's label to its selected or plain string; index uses the button ids listed
     * above the listeners. Listeners call it twice per switch, once with false for the old id and
     * once with true for the new one.
     */
    private void updateLabelText(int index, boolean isSelected)
    {
        switch(index)
        {
            case 0: // defense
                // Only the defense case reads the connection, so only it returns early when the
                // connection is null; the label keeps its previous text.
                if(connection == null)
                    return;
                if(isSelected)
                {
                    // Either index equal to 1 chooses the defense string pair; otherwise the
                    // non-defense pair is used. The same test in bindViews keeps both paths in
                    // agreement.
                    if(connection.frameIndex == 1 || connection.audioIndex == 1)
                        defenseText.setText(context.getString(R.string.ifont_lv_defense_selected));
                    else
                        defenseText.setText(context.getString(R.string.ifont_lv_non_defense_selected));
                }
                else
                {
                    if(connection.frameIndex == 1 || connection.audioIndex == 1)
                        defenseText.setText(context.getString(R.string.ifont_lv_defense));
                    else
                        defenseText.setText(context.getString(R.string.ifont_lv_non_defense));
                }
                break;
            case 3: // multimedia
                if(isSelected)
                    multimediaText.setText(context.getString(R.string.ifont_lv_multimedia_selected));
                else
                    multimediaText.setText(context.getString(R.string.ifont_lv_multimedia));
                break;
            case 4: // health
                if(isSelected)
                    healthText.setText(context.getString(R.string.ifont_lv_health_selected));
                else
                    healthText.setText(context.getString(R.string.ifont_lv_health));
                break;
            case 6: // eco
                if(isSelected)
                    ecoText.setText(context.getString(R.string.ifont_lv_eco_selected));
                else
                    ecoText.setText(context.getString(R.string.ifont_lv_eco));
                break;
            case 5: // scene
                if(isSelected)
                    sceneText.setText(context.getString(R.string.ifont_lv_scene_selected));
                else
                    sceneText.setText(context.getString(R.string.ifont_lv_scene));
                break;
            case 2: // appliance
                if(isSelected)
                    applianceText.setText(context.getString(R.string.ifont_lv_appliance_selected));
                else
                    applianceText.setText(context.getString(R.string.ifont_lv_appliance));
                break;
            case 1: // switch
                if(isSelected)
                    switchText.setText(context.getString(R.string.ifont_lv_switch_selected));
                else
                    switchText.setText(context.getString(R.string.ifont_lv_switch));
                break;
            // Ids outside 0 to 6 leave every label unchanged.
            default:
                break;
        }
    }

    /**
     * Looks up each button in root, applies the typeface, and sets the initial label from the
     * host's current button id, so a bar rebuilt over an existing selection shows it highlighted.
     * This must run after liveView, connection and context are assigned, since it reads all three.
     */
    private void bindViews(View root) {

        defenseLayout = (LinearLayout) root.findViewById(R.id.ll_lv_defense);
        defenseText = (TextView) root.findViewById(R.id.tv_lv_defense);
        defenseText.setTypeface(ActivityMain.cytaniaTypeface);
        // Without a connection the defense label keeps whatever text the layout gave it.
        if (connection != null) {
            if (liveView.getCtrlBtn() == 0) {
                if (connection.frameIndex == 1 || connection.audioIndex == 1)
                    defenseText.setText(context.getString(R.string.ifont_lv_defense_selected));
                else
                    defenseText.setText(context.getString(R.string.ifont_lv_non_defense_selected));
            } else {
                if (connection.frameIndex == 1 || connection.audioIndex == 1)
                    defenseText.setText(context.getString(R.string.ifont_lv_defense));
                else
                    defenseText.setText(context.getString(R.string.ifont_lv_non_defense));
            }
        }

        multimediaLayout = (LinearLayout) root.findViewById(R.id.ll_lv_multimedia);
        this.multimediaText = (TextView) root.findViewById(R.id.tv_lv_multimedia);
        this.multimediaText.setTypeface(ActivityMain.cytaniaTypeface);
        if (liveView.getCtrlBtn() == 3)
            this.multimediaText.setText(context.getString(R.string.ifont_lv_multimedia_selected));
        else
            this.multimediaText.setText(context.getString(R.string.ifont_lv_multimedia));



        // The eco button is looked up under the custom ids and may be absent from the layout, so
        // it and its listener are handled only when found.
        ecoLayout = (LinearLayout) root.findViewById(R.id.ll_lv_custom);
        if(ecoLayout != null) {
            this.ecoText = (TextView) root.findViewById(R.id.tv_lv_custom);
            this.ecoText.setTypeface(ActivityMain.cytaniaTypeface);
            if (liveView.getCtrlBtn() == 6)
                this.ecoText.setText(context.getString(R.string.ifont_lv_eco_selected));
            else
                this.ecoText.setText(context.getString(R.string.ifont_lv_eco));
            ecoLayout.setVisibility(View.VISIBLE);
        }

        sceneLayout = (LinearLayout) root.findViewById(R.id.ll_lv_scene);
        // The layouts are made clickable explicitly so that the listeners attached below receive
        // taps on the whole row item.
        sceneLayout.setClickable(true);
        this.sceneText = (TextView) root.findViewById(R.id.tv_lv_scene);
        this.sceneText.setTypeface(ActivityMain.cytaniaTypeface);
        if (liveView.getCtrlBtn() == 5)
            sceneText.setText(context.getString(R.string.ifont_lv_scene_selected));
        else
            sceneText.setText(context.getString(R.string.ifont_lv_scene));

        switchLayout = (LinearLayout) root.findViewById(R.id.ll_lv_switch);
        switchLayout.setClickable(true);
        this.switchText = (TextView) root.findViewById(R.id.tv_lv_switch);
        this.switchText.setTypeface(ActivityMain.cytaniaTypeface);
        if (liveView.getCtrlBtn() == 1)
            switchText.setText(context.getString(R.string.ifont_lv_switch_selected));
        else
            switchText.setText(context.getString(R.string.ifont_lv_switch));

        applianceLayout = (LinearLayout) root.findViewById(R.id.ll_lv_appliance);
        applianceLayout.setClickable(true);
        this.applianceText = (TextView) root.findViewById(R.id.tv_lv_appliance);
        this.applianceText.setTypeface(ActivityMain.cytaniaTypeface);
        if (liveView.getCtrlBtn() == 2)
            applianceText.setText(context.getString(R.string.ifont_lv_appliance_selected));
        else
            applianceText.setText(context.getString(R.string.ifont_lv_appliance));
        // Visibility is forced on here, in case the layout starts with the appliance button
        // hidden.
        applianceLayout.setVisibility(View.VISIBLE);



        // Listeners are attached only after every label has been set; a click can then never run
        // updateLabelText against a label that has not been bound yet.
        multimediaLayout.setOnClickListener(multimediaClickListener);
        if(ecoLayout != null)
            ecoLayout.setOnClickListener(ecoClickListener);
        defenseLayout.setOnClickListener(defenseClickListener);
        sceneLayout.setOnClickListener(sceneClickListener);
        applianceLayout.setOnClickListener(applianceClickListener);
        switchLayout.setOnClickListener(switchClickListener);

    }

    /**
     * Expects root to contain the button layouts and a ctrl_pager; parent supplies the child
     * fragment manager that hosts the control pages.
     */
    public LiveViewControlBar(Context ctx,
                              ActivityLiveView_v3 activity,
                              Fragment parent,
                              CameraConnection connection,
                              View root,
                              int[][] typeMap)
    {
        // All fields are assigned before bindViews, because it reads connection, liveView and
        // context; moving the call above these lines would dereference null fields.
        this.connection = connection;
        this.liveView = activity;
        context = ctx;
        this.typeMap = typeMap;
        bindViews(root);

        // The pager is registered on the host before any listener can run; listeners fetch it from
        // the host and skip the control pager steps if it is null.
        liveView.setCtrlPager((ViewPager) root.findViewById(R.id.ctrl_pager));
        // Control pages are hosted as child fragments of parent, so they are tied to that fragment
        // rather than to the activity.
        mAdapter = new ControlPagerAdapter(parent.getChildFragmentManager());
        // The adapter gets the host so it can read the tab and selection that the listeners set.
        mAdapter.setHost(liveView);

        // Pick the control tab that belongs to the selected control button
        if (liveView.getCtrlBtn() == 0)
            liveView.setCtrlTab(5);
        else if (liveView.getCtrlBtn() == 5)
            liveView.setCtrlTab(4);
        else if (liveView.getCtrlBtn() == 3)
            liveView.setCtrlTab(2);
        else if (liveView.getCtrlBtn() == 2)
            liveView.setCtrlTab(3);
        else if (liveView.getCtrlBtn() == 1)
            liveView.setCtrlTab(5);
        else if(liveView.getCtrlBtn() == 4)
            liveView.setCtrlTab(2);
        else if(liveView.getCtrlBtn() == 6)
            liveView.setCtrlTab(2);
        else
            liveView.setCtrlTab(0);


        // Same step as in the listeners: notify, re-attach and start at page 0, after the tab for
        // the current button has been chosen. For example, a host already on button 2 opens on tab
        // 3. The pager is not null-checked here, because it was set on the host just above.
        mAdapter.notifyDataSetChanged();
        liveView.getCtrlPager().setAdapter(mAdapter);
        liveView.getCtrlPager().setCurrentItem(0);
    }


}
