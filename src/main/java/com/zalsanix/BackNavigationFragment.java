/*
 * Keeps a stack of child fragments in one container, R.id.content, and moves between them with
 * child fragment transactions. A push hides the top and adds the new fragment, going back removes
 * the top and shows the one below, and goToRoot drops everything but the root. Each operation
 * changes the stack and a transaction together, commits it, then runs pending transactions at
 * once, so later isAdded checks see the new state. The stack starts empty, and only goToRoot puts
 * the root on it. Back presses are taken only while more than one fragment is stacked, and
 * hidden-state changes go to every stacked fragment and the root.
 */
package com.zalsanix;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanix.location.CityIdResolver;
import com.zalsanix.persistence.IDataLoader;
import com.zalsanix.persistence.db.DatabaseHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.Stack;

/**
 * Lint's ValidFragment check is suppressed because the only constructor takes the root fragment
 * instead of no arguments.
 */
@SuppressLint("ValidFragment")
public class BackNavigationFragment extends BaseCopFragment implements BackButtonHandler, BackNavigationFragmentManager, ICopProvider {

    /**
     * The top entry is the fragment on screen, and entries below it are hidden rather than removed
     * so going back can show them again.
     */
    private final Stack<Fragment> backStack = new Stack<>();
    private final Fragment rootFragment;

    /**
     * The root is only stored here, and the stack stays empty until goToRoot pushes it.
     */
    public BackNavigationFragment(Fragment rootFragment) {
        this.rootFragment = Preconditions.checkNotNull(rootFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_up_navigation, container, false);
    }

    @Override
    public boolean onBackButtonPressed() {
        // Returns false when one or no fragment is stacked, so the caller handles the press
        // itself.
        boolean backButtonHandled = false;
        if (canGoBack())
        {
            goBack();
            backButtonHandled = true;
        }
        return backButtonHandled;
    }

    @Override
    public Fragment getRootFragment()
    {
        return rootFragment;
    }

    @Override
    public Fragment getCurrentFragment()
    {
        // Throws EmptyStackException before anything was pushed, so check hasEmptyBackStack first.
        return backStack.peek();
    }

    @Override
    public boolean hasEmptyBackStack()
    {
        return backStack.empty();
    }

    @Override
    public boolean canGoBack()
    {
        // Back navigation never pops the bottom entry, so a stack of one reports false.
        return backStack.size() > 1;
    }

    @Override
    public void goBack()
    {
        if (canGoBack())
        {
            performBackNavigation();
        }
    }

    private void performBackNavigation()
    {
        // Pops before peeking so that peek returns the fragment that becomes visible; canGoBack
        // ensures at least one entry remains.
        Fragment oldFragment = backStack.pop();
        Fragment newFragment = backStack.peek();
        replaceFragment(oldFragment, newFragment);
    }

    private void replaceFragment(Fragment oldFragment, Fragment newFragment)
    {
        FragmentTransaction transaction = createPopTransaction(true);
        transaction.remove(oldFragment);

        if (newFragment.isAdded())
        {
            // If fragment is already added we are showing it.
            transaction.show(newFragment);
        }
        else
        {
            // Still on the stack below the popped one, so it is not pushed again.
            transaction.add(R.id.content, newFragment);
        }

        // commitAllowingStateLoss lets the change run even after the activity saved its state, at
        // the cost of it possibly being lost on restore; executePendingTransactions applies it
        // right away.
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void goToRoot(boolean animated)
    {
        // Does nothing when the root is already on top.
        if (!isRootFragmentShown())
        {
            FragmentTransaction transaction = createPopTransaction(animated);
            // When animated, the top fragment is removed in this transaction so its pop exit
            // animation plays; clearBackStack below removes the rest without animation.
            if (animated && !backStack.isEmpty()) {
                transaction.remove(backStack.pop());
            }

            if (rootFragment.isAdded())
            {
                transaction.show(rootFragment);
            }
            else
            {
                transaction.add(R.id.content, rootFragment);
            }
            transaction.commitAllowingStateLoss();
            getChildFragmentManager().executePendingTransactions();
            // Example with stack [root, A, B] and animation: B is removed here, the root is shown,
            // clearBackStack removes A and pops the root, and the push leaves [root].
            clearBackStack();
            backStack.push(rootFragment);
        }
    }

    private boolean isRootFragmentShown()
    {
        // False on an empty stack, so goToRoot then adds the root.
        return !backStack.isEmpty() && rootFragment.equals(backStack.peek());
    }

    private void clearBackStack()
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        while(!backStack.isEmpty())
        {
            Fragment fragment = backStack.pop();
            // The root is popped but not removed, so the root goToRoot has just shown stays
            // attached.
            if (!fragment.equals(rootFragment))
            {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void replaceCurrent(Fragment fragment)
    {
        // Needs a non-empty stack, since peek throws otherwise. The new fragment is pushed first,
        // hiding the current one, and then the old one is removed from both the stack and the
        // manager in a second transaction without animation, so [root, A] with B gives [root, B].
        Fragment current = backStack.peek();
        addFragment(fragment, true, false);

        FragmentTransaction transaction = createPushTransaction(false);
        transaction.remove(current);
        backStack.remove(current);
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void pushFragment(Fragment fragment, Fragment sender, boolean animated)
    {
        // Requests from a sender that is not visible, such as one hidden below the top, are
        // dropped.
        if (sender.isVisible())
        {
            pushFragment(fragment, animated);
        }
    }


    @Override
    public void pushFragment(Fragment fragment, boolean animated)
    {
        pushFragment(fragment, animated, false);
    }

    @Override
    public void pushFragment(Fragment fragment, boolean animated, boolean clearTop)
    {
        Preconditions.checkNotNull(fragment);
        // Skipped when the top fragment has the same hash code as the given one, so pushing the
        // shown fragment again does nothing.
        if (!isFragmentShown(fragment))
        {
            // With clearTop, an earlier stacked fragment with the same content is brought back and
            // the given instance is not added: [root, A, B, C] with A' matching A pops C and B and
            // shows A.
            if (clearTop && isFragmentWithSameContentPresentInBackstack(fragment))
            {
                popToFragment(fragment, animated);
            }
            else
            {
                addFragment(fragment, animated, false);
            }
        }
    }

    private boolean isFragmentShown(Fragment fragment)
    {
        return !backStack.isEmpty() && backStack.peek().hashCode() == fragment.hashCode();
    }

    @Override
    public void addFragment(Fragment fragment, boolean animated)
    {
        Preconditions.checkNotNull(fragment);
        // Passing true empties the stack first and removes every stacked fragment, the root
        // included, so the new fragment becomes the only entry.
        addFragment(fragment, animated, true);
    }

    private boolean isFragmentWithSameContentPresentInBackstack(Fragment fragment)
    {
        // Only ComparableFragment instances can match, so for any other type clearTop falls back
        // to a plain push.
        if (fragment instanceof ComparableFragment)
        {
            for(Fragment oldFragment : backStack)
            {
                if (isFragmentsWithSameContent(fragment, oldFragment))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isFragmentsWithSameContent(Fragment f1, Fragment f2)
    {
        return f1 instanceof ComparableFragment
                && f2 instanceof ComparableFragment
                && ((ComparableFragment)f1).isSameContent((ComparableFragment) f2);
    }

    private void popToFragment(Fragment fragment, boolean animated)
    {
        FragmentTransaction transaction = createPopTransaction(animated);
        // Pops from the top down and stops at the first entry with matching content, which stays
        // on the stack.
        while(!backStack.isEmpty() && !isFragmentsWithSameContent(fragment, backStack.peek()))
        {
            Fragment backStackFragment = backStack.pop();
            transaction.remove(backStackFragment);
        }

        if (backStack.isEmpty())
        {
            // If we do not have any fragments in back stack, we add it.
            transaction.add(R.id.content, fragment);
            backStack.push(fragment);
        }
        else
        {
            // If we have some fragments we should show top of one fragment.
            Fragment topFragment = backStack.peek();
            if (topFragment.isAdded())
            {
                // If fragment is already added we are showing it.
                transaction.show(topFragment);
            }
            else
            {
                transaction.add(R.id.content, topFragment);
            }
        }
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    private void addFragment(Fragment fragment, boolean animated, boolean clearBackStackBeforeAdding)
    {
        FragmentTransaction transaction = createPushTransaction(animated);
        if (clearBackStackBeforeAdding)
        {
            // Removing all fragments from stack
            while(!backStack.isEmpty()) {
                transaction.remove(backStack.pop());
            }
        }
        else if (!backStack.isEmpty())
        {
            // Hiding current fragment if we does not want to clear backstack
            transaction.hide(backStack.peek());
        }
        // Added alongside the hidden fragments rather than replacing them, so they stay attached
        // for later back navigation.
        transaction.add(R.id.content, fragment);
        backStack.push(fragment);
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    private FragmentTransaction createPushTransaction(boolean animated)
    {
        return createTransaction(animated, R.anim.fragment_enter, R.anim.fragment_exit);
    }

    private FragmentTransaction createPopTransaction(boolean animated)
    {
        return createTransaction(animated, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit);
    }

    private FragmentTransaction createTransaction(boolean animated, int enterAnimation, int exitAnimation)
    {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Animations are set only when requested; the enter animation applies to fragments added
        // or shown in the transaction and the exit animation to those removed or hidden.
        if (animated)
        {
            transaction.setCustomAnimations(
                    enterAnimation,
                    exitAnimation
            );
        }
        return transaction;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // An identity set means the root is notified once even when it is also on the stack;
        // fragments already popped are not notified.
        Set<Fragment> allFragments = Sets.newIdentityHashSet();
        allFragments.addAll(backStack);
        allFragments.add(rootFragment);
        for(Fragment fragment: allFragments)
        {
            if (fragment instanceof TabFragmentVisibilityAware)
            {
                ((TabFragmentVisibilityAware)fragment).onTabFragmentHiddenChanged(hidden);
            }
        }
    }

    @Override
    public CityIdResolver getCityIdResolver()
    {
        // The three getters are redeclared public to implement ICopProvider, and each returns the
        // base class's value.
        return super.getCityIdResolver();
    }

    @Override
    public IDataLoader getDataLoader()
    {
        return super.getDataLoader();
    }

    @Override
    public DatabaseHelper getDbHelper()
    {
        return super.getDbHelper();
    }
}
