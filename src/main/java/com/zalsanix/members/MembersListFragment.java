/*
 * Shows the members of one category in one city as a list, loading them through the parent tab's
 * data loader each time startUpdating runs. A result is stored in members and shown only when both
 * have happened: the load has finished and the enter transition has ended. Whichever of the two
 * comes last calls displayMembers. The needToShowMembers and isTransitionCompleted flags connect
 * the load callback to the animation listener. A failed load becomes an empty list plus a retry
 * dialog. Tapping a row opens member details only if that member's id still exists in the local
 * database.
 */
package com.zalsanix.members;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.zalsanix.NavigationSource;
import com.zalsanix.R;
import com.zalsanix.luxury.LuxuryListFragment;
import com.zalsanix.model.Member;
import com.zalsanix.model.category.Category;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.UiCompletionCallback;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.zalsanix.utils.Utils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class MembersListFragment extends LuxuryListFragment {
    private final Category category;
    private final int cityId;
    private final DatabaseHelper dbHelper;
    private List<Member> members;
    /**
     * The first load leaves the list as it is; every later reload first clears the adapter and
     * hides the list.
     */
    private boolean firstLoading = true;
    /**
     * Set when a result is waiting to be shown and cleared by displayMembers, so the animation-end
     * listener knows whether it still has to show results that arrived mid-transition.
     */
    private boolean needToShowMembers = false;
    /**
     * Stays false until onCreateAnimation finds no animation or the enter animation ends; it is
     * reset to false when an animation starts.
     */
    private boolean isTransitionCompleted = false;

    public MembersListFragment(Category category, int cityId, DatabaseHelper dbHelper, boolean cardIsLuxury) {
        // category.isLuxury() runs before the checkNotNull below, so a null category fails here
        // with a NullPointerException rather than in the precondition.
        super(cardIsLuxury, category.isLuxury(), category.isLuxury());
        this.category = Preconditions.checkNotNull(category);
        this.cityId = cityId;
        this.dbHelper = Preconditions.checkNotNull(dbHelper);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setTopTitle(Utils.slashSeparateNewLines(category.getName()));
        return view;
    }

    @Override
    protected void startUpdating() {
        // The retry button in showLoadingError reaches the same startMembersLoading path.
        startMembersLoading();
    }

    private void startMembersLoading() {
        startAnimationIfRequired();
        // Failure is passed on as null, which displayMembers treats as the signal to show the
        // error dialog.
        getTabFragment().getDataLoader().loadMembers(category.getId(), cityId, Utils.getCardNumber(getContext()), new UiCompletionCallback<List<Member>>(getContext()) {
            @Override
            protected void uiLoadingCompleted(List<Member> members) {
                onMembersLoadingCompleted(members);
            }

            @Override
            protected void uiLoadingFailed(Exception e) {
                onMembersLoadingCompleted(null);
            }
        });
    }

    private void onMembersLoadingCompleted(List<Member> members) {
        // A result that arrives after the fragment has stopped being resumed is dropped: members
        // keeps its old value and no display is scheduled.
        if(isResumed()) {
            this.members = members;
            displayMembersIfPossible();
        }
    }

    private void startAnimationIfRequired() {
        if(firstLoading) {
            firstLoading = false;
        } else {
            // On a reload the stale rows are removed and the list is hidden until the new result
            // is displayed.
            setListAdapter(null);
            setListShown(false);
        }
    }

    private void showLoadingError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.unavailable_members_error_title);
        builder.setMessage(R.string.unavailable_members_error_text);
        builder.setPositiveButton(R.string.try_again_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMembersLoading();
            }
        });
        builder.setNegativeButton(R.string.cancel_alert_button_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void displayMembersIfPossible() {
        // The flag is set before the check, so that if the transition is still running,
        // onAnimationEnd can display the result later.
        needToShowMembers = true;
        if(isTransitionCompleted && isResumed()) {
            displayMembers();
        }
    }

    private void displayMembers() {
        // The null case is recorded before members is replaced by an empty list, because the
        // replacement would otherwise hide the failure.
        boolean showError = members == null;
        if(members == null) {
            members = new ArrayList<Member>();
        }
        // The all-members category gets the adapter that gives luxury and non-luxury rows separate
        // view types and styling.
        if(category.isAllMembersCategory()) {
            setListAdapter(new MixedLuxuryAndNonLuxuryMembersListAdapter(getContext(), members));
        } else {
            setListAdapter(new MembersListAdapter(getContext(), members));
        }
        // The retry dialog is skipped while the fragment is hidden; the empty list is still
        // installed.
        if(showError && !isHidden()) {
            showLoadingError();
        }
        needToShowMembers = false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast holds for both adapters set in displayMembers, because the mixed adapter
        // extends MembersListAdapter.
        MembersListAdapter adapter = (MembersListAdapter) l.getAdapter();
        Member member = adapter.getItem(position);
        // The list comes from the loader, so each tap checks the local database for the row's id
        // before opening details.
        if(isMemberExistsInDb(member)) {
            openMemberDetailsFragment(member);
        } else {
            showMemberIsDeletedMessage();
        }
    }

    private void openMemberDetailsFragment(Member member) {
        // The member's own city id is passed, not this fragment's cityId.
        getTabFragment().pushFragment(new MemberDetailsFragment(member, member.getCity().getId(), Optional.of(category), NavigationSource.CATEGORY), this, true);
    }

    private boolean isMemberExistsInDb(Member member) {
        return dbHelper.getMemberDao().idExists(member.getId());
    }

    private void showMemberIsDeletedMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.deleted_member_message_title);
        builder.setMessage(R.string.deleted_member_message_text);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    protected MembersTabFragment getTabFragment() {
        // Any parent other than MembersTabFragment makes this throw ClassCastException.
        return (MembersTabFragment) getParentFragment();
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation animation = null;
        // With nextAnim 0 no animation is created and null is returned, so the transition counts as
        // completed at once.
        if(nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getContext(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // This keeps displayMembersIfPossible from rendering while an animation is in
                    // progress.
                    isTransitionCompleted = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isTransitionCompleted = true;
                    // Only an entering animation shows pending results, and it checks isAdded
                    // rather than isResumed; exit animations only set the flag.
                    if(enter && needToShowMembers && isAdded()) {
                        displayMembers();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            isTransitionCompleted = true;
        }
        return animation;
    }

    @Override
    protected IDataLoader getDataLoader() {
        return getTabFragment().getDataLoader();
    }
}
