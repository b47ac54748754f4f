/*
 * Manages single-activity screen navigation: GenericViewController screens are kept in viewStack
 * from bottom to top and shown inside the holder view, with push, replace and modal adding screens
 * and back, closeModal, poptr and popt_ removing them. modalStack records the viewStack index
 * where each open modal begins, and namePositionOfView maps avi keys to indices. Removals also
 * drop the screen's avi from GlobalSettings.activeViews, so these structures are updated together.
 * During an animated transition holder has two children: the incoming view is inserted at child 0
 * beneath the outgoing one, and child 1 is removed once the incoming animation ends. Activity
 * lifecycle calls go to the top screen, and back is handled in order by a view tagged as the media
 * player, the stack, a root widget's backstacks, and finally an exit prompt. viewStack must
 * already hold its root, and holder must be set, before the first push, replace or modal.
 */
package com.minevel.Main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMainView;
import com.minevel.Views.FlipAnimation;
import com.minevel.media.APSMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseActivity extends FragmentActivity {

    public boolean catalystMode = false;
    /**
     * Set in onStop and cleared in onResume, so the session resume and the reminder refresh run
     * only when the activity comes back from being stopped, not on every resume.
     */
    private boolean isStopped = false;

    /**
     * Index 0 is the root screen and the last entry is the visible one.
     */
    public ArrayList<GenericViewController> viewStack;
    /**
     * Ascending viewStack indices of each open modal's first screen; the last entry is the
     * innermost modal.
     */
    private ArrayList<Integer> modalStack;
    /**
     * Created lazily, seeded with the root's avi at 0 by whichever of push, replace or modal runs
     * first.
     */
    private HashMap<String,Integer> namePositionOfView;

    /**
     * Holds one screen normally and two while an animated transition runs.
     */
    CustomMainView holder = null;

    /**
     * Swaps the shown screen at once, with no animation and no lifecycle calls.
     */
    public void replaceOldViewWithView(GenericViewController view)
    {
        holder.removeAllViews();
        holder.addView(view);
    }

    /**
     * Callers run this while the outgoing screen is still on top, so it yields the screen beneath
     * it. For [A,B,C] it returns B; with fewer than two entries it returns null.
     */
    public GenericViewController findParent() {

        GenericViewController parent = null;
        if (viewStack != null && viewStack.size()-2 >= 0)
        {
            parent = viewStack.get(viewStack.size() - 2);
        }
        return parent;

    }

    /**
     * Reads viewStack.get(0) when the map does not exist yet, so the root must be present. A
     * pushed screen is not recorded in modalStack even if its isModal is set.
     */
    public void push(GenericViewController newFragment) {
        if(namePositionOfView == null) {
            namePositionOfView = new HashMap<String, Integer>();
            namePositionOfView.put(viewStack.get(0).avi,0);
        }

        viewStack.add(newFragment);
        namePositionOfView.put(newFragment.avi, viewStack.size()-1);

        // After the add, findParent returns the previous top, which becomes the outgoing view of
        // the push transition.
        doAnimations(findParent(),newFragment, true);
    }

    /**
     * Empties GlobalSettings.activeViews and both stacks; namePositionOfView keeps its entries.
     */
    public void clearStack()
    {
        GlobalSettings.activeViews.clear();
        if(viewStack != null)
        {
            viewStack.clear();
        }

        if(modalStack != null) {
            modalStack.clear();
        }
    }

    /**
     * If delegateAvi is mapped to a position on the stack, every entry from that position up to the top is removed, including
     * the delegate itself. Otherwise only the top entry is removed. For example, with [A,B,C,D]
     * and the delegate at index 1, B, C and D go and the stack becomes [A,new].
     */
    public void replace(final GenericViewController newFragment, final String delegateAvi)
    {
        if(namePositionOfView == null) {
            namePositionOfView = new HashMap<String, Integer>();
            namePositionOfView.put(viewStack.get(0).avi,0);
        }

        GenericViewController oldFragment = null;

        // A stored position at or beyond the current size is treated as absent, and only the top
        // entry is removed.
        if (namePositionOfView.containsKey(delegateAvi) && namePositionOfView.get(delegateAvi) < viewStack.size())
        {
            Integer position = namePositionOfView.get(delegateAvi);
            // Removing from the top down keeps lower indices valid. The first removed entry, the
            // previous top, becomes the outgoing view of the transition.
            for(int i = viewStack.size()-1; i >= position; i--) {

                GenericViewController removed = viewStack.remove(i);
                if (oldFragment == null) {
                    oldFragment = removed;
                }
                removed.onStop();
                // Each removed modal screen drops one modalStack entry from the end.
                if (removed.isModal) {
                    modalStack.remove(modalStack.size() - 1);
                }
                String avi = removed.avi;
                GlobalSettings.activeViews.remove(avi);
                namePositionOfView.remove(avi);
            }
        }
        else
        {
            oldFragment = viewStack.remove(viewStack.size() - 1);
            oldFragment.onStop();
            if (oldFragment.isModal) {
                modalStack.remove(modalStack.size() - 1);
            }
            String avi = oldFragment.avi;
            GlobalSettings.activeViews.remove(avi);
            namePositionOfView.remove(avi);
        }

        viewStack.add(newFragment);
        // The new screen is registered under delegateAvi, not its own avi, so a later replace with
        // the same delegate finds this slot.
        namePositionOfView.put(delegateAvi, viewStack.size() - 1);

        if (newFragment.isModal) {
            if (modalStack == null) {
                modalStack = new ArrayList<Integer>();
            }
            modalStack.add(viewStack.size() - 1);
        }

        // Runs the push transition chosen by newFragment.lastAnimation.
        doAnimations(oldFragment,newFragment,true);

    }

    /**
     * Opens a modal: the new screen slides up from the bottom over the current top, which slides
     * out at the top and is paused when its animation ends.
     */
    public void modal(final GenericViewController newFragment, String newFragmentAvi) {

        if(namePositionOfView == null) {
            namePositionOfView = new HashMap<String, Integer>();
            namePositionOfView.put(viewStack.get(0).avi,0);
        }

        if (modalStack == null) {
            modalStack = new ArrayList<Integer>();
        }

        // The flag makes back, replace and popt_ treat this screen as the start of a modal.
        newFragment.isModal = true;
        viewStack.add(newFragment);
        namePositionOfView.put(newFragmentAvi, viewStack.size() - 1);
        // This index is what closeModal, poptr and back read to find where the modal begins.
        modalStack.add(viewStack.size() - 1);

        ImageManager.getInstance().ClearPending();

        // Inserted beneath the current view, which is now child 1 until the incoming animation
        // finishes.
        holder.addView(newFragment,0);

        Animation oldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        oldAnimation.setFillAfter(true);
        oldAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // findParent is evaluated when the animation ends, so it pauses whatever lies below
            // the top at that moment.
            @Override
            public void onAnimationEnd(Animation animation) {
                GenericViewController oldFragment = findParent();
                oldFragment.onPause(true);

            }
        });
        Animation newAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
        newAnimation.setFillAfter(true);
        newAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Posted so child 1, the outgoing screen, is removed on a later pass of the
                // main-thread queue rather than inside the animation callback; initialize runs
                // after that removal.
                holder.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.removeViewAt(1);
                        newFragment.initialize();
                    }
                });
            }
        });


        // After the add, findParent is the screen that was on top before the modal opened.
        GenericViewController oldFragment = findParent();
        oldFragment.setAnimation(oldAnimation);
        newFragment.setAnimation(newAnimation);

        // Both animations are already attached to their views; starting the set begins them
        // together.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(oldAnimation);
        animationSet.addAnimation(newAnimation);
        animationSet.start();

    }

    /**
     * Closes the innermost modal by removing every entry from its first screen up to the top; with
     * modalStack empty nothing happens. For [A,B,M,N] with modalStack [2], N is stopped at once, M
     * slides out while B slides in, and modalStack becomes empty.
     */
    public void closeModal() {

        int startingPoint = modalStack.size()-1;

        if (startingPoint >=0) {

            // Converts the modalStack slot into a viewStack index.
            startingPoint = modalStack.get(startingPoint);

            for (int i = viewStack.size()-1; i>= startingPoint; i--) {

                final GenericViewController currentView = viewStack.remove(i);
                if(currentView.adManager != null)
                    currentView.adManager.stop();
                GlobalSettings.activeViews.remove(currentView.avi);
                namePositionOfView.remove(currentView.avi);

                // On the last iteration the modal's first screen is removed and the entry below
                // it, at i-1, is shown again; a modal opened by modal() sits at index 1 or higher,
                // so i-1 exists.
                if (i == startingPoint) {

                    final GenericViewController newView = viewStack.get(i-1);

                    ImageManager.getInstance().ClearPending();
                    holder.addView(newView, 0);

                    // Reverses the opening motion: the modal leaves downward and the screen below
                    // enters from the top.
                    Animation oldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                    oldAnimation.setFillAfter(true);

                    Animation newAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                    newAnimation.setFillAfter(true);
                    newAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // The modal screen is stopped only after the slide ends, then child 1 is
                        // removed and the revealed screen resumes and gets its images back.
                        @Override
                        public void onAnimationEnd(Animation animation) {

                            currentView.onStop();

                            holder.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.removeViewAt(1);
                                    newView.onResume();
                                    newView.restoreImages();

                                }
                            });
                        }
                    });

                    currentView.setAnimation(oldAnimation);
                    newView.setAnimation(newAnimation);

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(oldAnimation);
                    animationSet.addAnimation(newAnimation);
                    animationSet.start();

                } else {
                    // Screens above the modal's first screen are stopped at once with no
                    // animation.
                    currentView.onStop();
                }

            }
            // Popped once after the loop, since the loop removes exactly one modal's screens.
            modalStack.remove(modalStack.size() - 1);

        }

    }

    /**
     * With a modal open, this pops back to the modal's first screen and keeps that modal's entry
     * in modalStack. With no modal, it pops back to the root at index 0.
     */
    public void poptr() {

        // Only the innermost modal is considered; outer modals and their modalStack entries stay.
        if (modalStack != null && modalStack.size() > 0) {

            int lastModalViewPosition = modalStack.get(modalStack.size() - 1);

            // Stops strictly above the modal's first screen, so that screen survives; if it is
            // already on top, nothing happens.
            for (int i = viewStack.size()-1; i>lastModalViewPosition; i--) {
                final GenericViewController currentView = viewStack.remove(i);
                GlobalSettings.activeViews.remove(currentView.avi);
                namePositionOfView.remove(currentView.avi);

                // The final iteration shows the screen just below the removed one, which is the
                // modal's first screen, by swapping holder's contents.
                if (i == lastModalViewPosition + 1) {
                    Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                    currentView.startAnimation(animation);
                    GenericViewController viewToShow = viewStack.get(i - 1);
                    replaceOldViewWithView(viewToShow);
                    viewToShow.onResume();
                    viewToShow.restoreImages();

                }
                currentView.onStop();
            }

        } else {
            // Needs at least two entries; the root at index 0 is never removed.
            if (viewStack != null && viewStack.size() > 1) {
                for (int i = viewStack.size()-1; i>0; i--) {
                    final GenericViewController currentView = viewStack.remove(i);
                    GlobalSettings.activeViews.remove(currentView.avi);
                    namePositionOfView.remove(currentView.avi);

                    if (i == 1) {
                        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                        currentView.startAnimation(animation);
                        GenericViewController viewToShow = viewStack.get(0);
                        replaceOldViewWithView(viewToShow);
                        viewToShow.onResume();
                        viewToShow.restoreImages();
                    }

                    currentView.onStop();
                }
            }
        }

    }

    /**
     * Removes the entries above the one whose avi equals newFragmentAvi. With a modal open, the
     * target is the highest entry with that avi; with none, the lowest. Nothing happens when no
     * entry matches.
     */
    public void popt_(String newFragmentAvi) {

        // Needs at least two entries. With [A,M,X,Y] and modalStack [1], popt_("A") removes Y, X
        // and M and pops the modal entry at index 1, while popt_("M") removes Y and X and keeps
        // it.
        if (viewStack != null && viewStack.size() > 1) {

            boolean modalOpen = modalStack != null && modalStack.size() > 0;
            int parentPosition = -1;
            // Without a modal the loop stops at the first match; with one it runs to the end and
            // keeps the last match.
            for (int i = 0; i < viewStack.size(); i++) {

                if(viewStack.get(i).avi.equals(newFragmentAvi)) {
                    parentPosition = i;
                    if (!modalOpen) {
                        break;
                    }
                }
            }

            if (parentPosition != -1) {
                for (int i = viewStack.size() - 1; i > parentPosition; i--) {
                    final GenericViewController currentView = viewStack.remove(i);
                    // A modal's entry goes with the modal's first screen.
                    if (modalStack != null && modalStack.size() > 0 && modalStack.get(modalStack.size() - 1) == i) {
                        modalStack.remove(modalStack.size() - 1);
                    }
                    GlobalSettings.activeViews.remove(currentView.avi);
                    namePositionOfView.remove(currentView.avi);

                    // The last removal shows the target entry by swapping holder's contents, then
                    // resumes it and restores its images.
                    if (i == parentPosition + 1) {
                        Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                        currentView.startAnimation(animation);
                        GenericViewController viewToShow = viewStack.get(i - 1);
                        replaceOldViewWithView(viewToShow);
                        viewToShow.onResume();
                        viewToShow.restoreImages();
                    }

                    currentView.onStop();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on each resume so CoreGlobalSettings holds this activity's current support
        // fragment manager.
        CoreGlobalSettings.setFragmentManager(getSupportFragmentManager());


        if (viewStack.size() > 0) {
            GenericViewController view = viewStack.get(viewStack.size() - 1);

            if (view != null)
                view.onResume();
        }

        // Runs only after onStop: the session is resumed and the local reminder is removed and
        // re-added with the shareParams values under "lrn" and "lrd".
        if (isStopped) {
            if(GlobalSettings.currentSession != null) {
                GlobalSettings.currentSession.doOnResume();
            }
            UtilitiesClass.removeLocalReminder(this);
            UtilitiesClass.addLocalReminder(this, GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrn", null), GenericViewController.getVarArrayString(GlobalSettings.shareParams, GlobalSettings.shareParams, "lrd", null));
            isStopped = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (viewStack != null && viewStack.size() > 0) {
            GenericViewController view = viewStack.get(viewStack.size() - 1);

            // The top screen's own isModal flag is passed to its onPause.
            if (view != null)
                view.onPause(view.isModal);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Marks the stop so the next onResume performs the return-from-background work.
        isStopped = true;
        if(GlobalSettings.currentSession != null) {
            GlobalSettings.currentSession.doxActionOnExit();
        }

    }

    @Override
    public void finish() {
        super.finish();

        // Only the top screen is stopped here; screens below it get no onStop from finish.
        if (viewStack != null && viewStack.size() > 0) {
            GenericViewController view = viewStack.get(viewStack.size() - 1);

            if (view != null) {
                view.onStop();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Queued actions are dropped before any back handling, including when back is consumed by
        // the media player.
        if(GlobalSettings.queuedActions != null) {
            GlobalSettings.queuedActions.clear();
        }

        if (holder != null) {
            ViewGroup parent = ((ViewGroup) holder.getParent());
            // With exactly two children in holder's parent and the second tagged "mediaplayer",
            // back only toggles the player's fullscreen mode and returns.
            if (parent.getChildCount() == 2) {
                View mediaPlayer = parent.getChildAt(1);
                if (mediaPlayer.getTag() != null && mediaPlayer.getTag().equals("mediaplayer")) {
                    APSMediaPlayer.getInstance().toggleFullscreen();
                    return;
                }

            }
        }

        // Back pops only when something lies below the top and the top screen sets allowBack.
        if (viewStack != null && viewStack.size() > 1 && viewStack.get(viewStack.size() - 1).allowBack) {

            GlobalSettings.currentView = null;

            final GenericViewController oldFragment = viewStack.get(viewStack.size() - 1);
            GlobalSettings.activeViews.remove(oldFragment.avi);
            namePositionOfView.remove(oldFragment.avi);

            if(oldFragment.adManager != null)
                oldFragment.adManager.stop();

            if (oldFragment.isModal) {
                // indexOf finds the top's viewStack index; if modalStack contains it, the top is a
                // modal's first screen and leaves with the closing slide.
                int position = modalStack.indexOf(viewStack.indexOf(oldFragment));
                if (position != -1) {
                    // The matched entry is taken to be the last one, so the end of modalStack is
                    // removed.
                    modalStack.remove(modalStack.size() - 1);

                    // Read while the top is still in viewStack, so it is the screen being returned
                    // to.
                    final GenericViewController parent = findParent();

                    ImageManager.getInstance().ClearPending();
                    holder.addView(parent,0);

                    Animation oldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
                    oldAnimation.setFillAfter(true);

                    Animation newAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                    newAnimation.setFillAfter(true);
                    newAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        // The parent is resumed inside the callback, while removing the outgoing
                        // child 1 is posted to a later pass of the main-thread queue.
                        @Override
                        public void onAnimationEnd(Animation animation) {

                            oldFragment.onStop();

                            holder.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.removeViewAt(1);
                                }
                            });

                            parent.onResume();
                            parent.restoreImages();

                        }
                    });

                    oldFragment.setAnimation(oldAnimation);
                    parent.setAnimation(newAnimation);

                    AnimationSet animationSet = new AnimationSet(true);
                    animationSet.addAnimation(oldAnimation);
                    animationSet.addAnimation(newAnimation);
                    animationSet.start();

                } else {
                    // A modal screen that does not start a modal leaves with the ordinary pop
                    // transition.
                    GenericViewController parent = findParent();
                    doAnimations(oldFragment,parent, false);

                }
            } else {

                GenericViewController parent = findParent();
                doAnimations(oldFragment, parent, false);
            }

            // Removed only after the transition is set up, because findParent and indexOf above
            // need it on the stack; the animation listeners run later and see the stack without
            // it.
            viewStack.remove(oldFragment);
        }else if(viewStack != null && viewStack.size() > 1) {
            // The top view does not allow back, so back is ignored.
        }else if(viewStack != null && viewStack.size() == 1 && viewStack.get(0) != null && viewStack.get(0) instanceof WidgetViewController && ((WidgetViewController)viewStack.get(0)).backstackViews != null) {
            WidgetViewController widgetViewController = (WidgetViewController)viewStack.get(0);

            boolean popped = false;
            for (ArrayList<GenericViewController> backstack : widgetViewController.backstackViews) {
                if(backstack.size() > 1) {
                    GenericViewController genericViewController = backstack.get(backstack.size()-1);
                    genericViewController.pop(null);
                    popped = true;
                    break;
                }
            }

            // No backstack had anything to pop, so the exit prompt is shown.
            if(!popped) {
                quitApplication();
            }
        } else {
            quitApplication();
        }


    }

    /**
     * Shows an exit confirmation; "No" does nothing beyond the dialog's own dismissal.
     */
    private void quitApplication() {
        AlertDialog alertDialog = UtilitiesClass.generateAlertDialog(BaseActivity.this);
        alertDialog.setMessage(GenericViewController.localizedString("Exit the application?"));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, GenericViewController.localizedString("Yes"),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // On "Yes" the session exit action, analytics stop and optional
                        // push-notification deregistration all run before finish.
                        DebugClass.finish();
                        if (GlobalSettings.currentSession != null) {
                            GlobalSettings.currentSession.doxActionOnExit();
                        }

                        UtilitiesClass.stopAnalytics(BaseActivity.this);
                        GlobalSettings.currentView = null;

                        if (GlobalSettings.apn || GlobalSettings.testMode) {
                            APCPushNotifications.stopRegisterAPN(BaseActivity.this);
                        }

                        BaseActivity.this.finish();

                        // When music is neither loading nor playing, the music service is stopped
                        // and the process is killed, after onDestroy has run (it backs the data up).
                        // When it is, the process stays alive, the lifecycle goes on to destroy and
                        // only the playback notification is refreshed, except in test mode.
                        if (GlobalSettings.mediaController == null || GlobalSettings.mediaController.mState != MusicService.State.Loading && GlobalSettings.mediaController.mState != MusicService.State.Playing) {
                            if (GlobalSettings.musicServiceIntent != null) {
                                BaseActivity.this.stopService(GlobalSettings.musicServiceIntent);
                            }
                            BaseActivity.this.onDestroy();
                            Process.killProcess(Process.myPid());
                        } else if (GlobalSettings.mediaController.mState == MusicService.State.Loading || GlobalSettings.mediaController.mState == MusicService.State.Playing) {
                            if (GlobalSettings.testMode) {
                                if (GlobalSettings.musicServiceIntent != null) {
                                    BaseActivity.this.stopService(GlobalSettings.musicServiceIntent);
                                }
                                BaseActivity.this.onDestroy();
                                Process.killProcess(Process.myPid());
                            } else {
                                GlobalSettings.mediaController.updateNotification(GlobalSettings.mediaController.artist, GlobalSettings.mediaController.song, GlobalSettings.mediaController.mState.name());
                            }
                        }
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GenericViewController.localizedString("No"),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The message and button views exist only after show(), so the typefaces are applied
        // afterwards.
        alertDialog.show();
        ((TextView) alertDialog.findViewById(android.R.id.message)).setTypeface(ACoreServices.fontNamed("default"));
        ((TextView) alertDialog.findViewById(android.R.id.button1)).setTypeface(ACoreServices.fontNamed("default"));
        ((TextView) alertDialog.findViewById(android.R.id.button2)).setTypeface(ACoreServices.fontNamed("default"));
    }

    /**
     * Plays the transition between two screens. isPushing true means newView was just added; false
     * means oldView is leaving and newView lies beneath it.
     */
    public void doAnimations(final GenericViewController oldView, final GenericViewController newView, final boolean isPushing) {

        Animation oldAnimation = null;
        Animation newAnimation = null;

        // A push uses the incoming screen's lastAnimation and a pop uses the leaving screen's, so
        // a pop reverses the effect the screen entered with. The string must parse as a decimal
        // integer.
        int animationId;
        if(isPushing) {
            animationId = Integer.parseInt(newView.lastAnimation);
        } else {
            animationId = Integer.parseInt(oldView.lastAnimation);
        }

        // Each effect matches both a one-digit and a two-digit id, such as 1 and 10. Any id not
        // listed leaves both animations null and takes the instant swap below.
        switch (animationId) {
            case 0: //slide
            {
                if(isPushing) {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
                } else {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
                }
            }
            break;
            case 1: //flip
            case 10:
                if(isPushing) {
                    // The pivot is oldView's center by integer division, e.g. a 1080x1921 view
                    // pivots at (540, 960); the incoming view uses the same pivot.
                    oldAnimation = new FlipAnimation(0.0f, 90.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                    newAnimation = new FlipAnimation(-90.0f, 0.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                } else {
                    oldAnimation = new FlipAnimation(0.0f, -90.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                    newAnimation = new FlipAnimation(90.0f, 0.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                }

                oldAnimation.setDuration(300);
                oldAnimation.setInterpolator(new AccelerateInterpolator());
                newAnimation.setDuration(300);
                newAnimation.setInterpolator(new AccelerateInterpolator());
                break;
            case 2: //flip, opposite direction
            case 20:
                if(isPushing) {
                    oldAnimation = new FlipAnimation(0.0f, -90.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                    newAnimation = new FlipAnimation(90.0f, 0.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                } else {
                    oldAnimation = new FlipAnimation(0.0f, 90.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                    newAnimation = new FlipAnimation(-90.0f, 0.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                }
                oldAnimation.setDuration(300);
                oldAnimation.setInterpolator(new AccelerateInterpolator());
                newAnimation.setDuration(300);
                newAnimation.setInterpolator(new AccelerateInterpolator());
                break;
            case 5: //fade and pop
            case 50:
                if(isPushing) {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_in);
                } else {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_out);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                }
                break;
            case 6: //fade and fall
            case 60: {
                if(isPushing) {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.fall_in);
                } else {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.fall_out);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                }
            }
            break;
            case 7: //fade
            case 70:
                if(isPushing) {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                } else {
                    oldAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    newAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                }
                break;
            // Only the outgoing view gets a 180-degree flip; the incoming view receives the no-op
            // scale animation below.
            case 8: //flip
            case 80:
                if(isPushing) {
                    oldAnimation = new FlipAnimation(0.0f, -180.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                } else {
                    oldAnimation = new FlipAnimation(-180.0f, 0.0f, oldView.getWidth() / 2, oldView.getHeight() / 2);
                }

                oldAnimation.setDuration(300);
                oldAnimation.setInterpolator(new AccelerateInterpolator());
                break;
        }
        ImageManager.getInstance().ClearPending();
        if (oldAnimation != null) {

            oldView.clearAnimation();

            // Placed beneath the outgoing view, which becomes child 1 until the incoming animation
            // ends.
            holder.addView(newView, 0);

            oldAnimation.setFillAfter(true);
            oldAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // A pop recycles and stops the leaving screen, then restores images of the
                    // entry below newView. For [A,B] after C is popped, newView B is at 1, so A is
                    // restored; if newView is at index 0, entry 0 itself is restored.
                    if(!isPushing) {
                        oldView.recycleImages();
                        oldView.onStop();

                        int position = viewStack.indexOf(newView) -1;

                        if(position >=0) {
                            viewStack.get(position).restoreImages();
                        } else {
                            viewStack.get(0).restoreImages();
                        }

                        newView.onResume();
                    } else {
                        // A push recycles the images of the screen below the outgoing one. Pushing
                        // C onto [A,B] makes oldView B, so A's images are recycled.
                        int position = viewStack.indexOf(oldView) -1;

                        if(position >=0) {
                            viewStack.get(position).recycleImages();
                        }

                        oldView.onPause(false);
                    }
                }
            });

            if (newAnimation == null)
            {
                // An identity scale lasting 300 ms, so the incoming view still has an end callback
                // that removes child 1 and initializes pushed screens.
                newAnimation = new ScaleAnimation (1.0f, 1.0f, 1.0f,1.0f);
                newAnimation.setDuration(300);
                newAnimation.setInterpolator(new AccelerateInterpolator());
            }

            newAnimation.setFillAfter(true);
            newAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Posted so the outgoing child is removed on a later pass of the main-thread
                    // queue rather than inside the animation callback.
                    holder.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.removeViewAt(1);
                            if( isPushing ) {
                                newView.initialize();

                            }
                        }
                    });
                }
            });

            oldView.setAnimation(oldAnimation);
            newView.setAnimation(newAnimation);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(oldAnimation);
            animationSet.addAnimation(newAnimation);
            animationSet.start();

        } else {
            // With no animation the swap is immediate, and the lifecycle calls that the listeners
            // would make run here instead.
            holder.removeAllViews();
            holder.addView(newView);

            if( isPushing ) {
                newView.initialize();
            }
            else {
                oldView.onStop();
                newView.onResume();
            }
        }

    }

}
