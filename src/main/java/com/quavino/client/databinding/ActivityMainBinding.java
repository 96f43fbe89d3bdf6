/*
 * Binds the main screen's inflated layout to typed, final references for the views that show
 * connection state, gateway and user details and that take the connect and logout taps. Instances
 * come from inflate, which inflates the layout and hands the root to bind, or from bind on an
 * existing root. Bind looks up all fifteen child views once, so later access costs no search. Any
 * absent view aborts binding with a NullPointerException before an instance is built, and the root
 * must be a ScrollView for the final cast to succeed.
 */
package com.quavino.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavino.client.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Top view of the hierarchy returned by getRoot; it is set only from the cast root in bind.
     */
    private final ScrollView rootView;

    public final AppCompatButton btnConnect;
    /**
     * Typed as a plain TextView rather than a button; the generic lookup in bind assigns to this
     * type, so the layout element must be a TextView or subclass or the assignment throws a
     * ClassCastException.
     */
    public final TextView        btnLogout;
    public final LinearLayout    heroCard;
    public final ImageView       ivShieldIcon;
    public final ImageView       ivStatusDot;
    public final LinearLayout    layoutHostChip;
    public final FrameLayout     shieldDisc;
    public final TextView        tvConnectError;
    public final TextView        tvDetectedIp;
    public final TextView        tvHostStatus;
    public final TextView        tvProtectionSubtitle;
    public final TextView        tvProtectionTitle;
    public final TextView        tvTelemetryGateway;
    public final TextView        tvUsername;
    public final LinearLayout    userBadgeLayout;

    private ActivityMainBinding(
            ScrollView rootView,
            AppCompatButton btnConnect,
            TextView        btnLogout,
            LinearLayout    heroCard,
            ImageView       ivShieldIcon,
            ImageView       ivStatusDot,
            LinearLayout    layoutHostChip,
            FrameLayout     shieldDisc,
            TextView        tvConnectError,
            TextView        tvDetectedIp,
            TextView        tvHostStatus,
            TextView        tvProtectionSubtitle,
            TextView        tvProtectionTitle,
            TextView        tvTelemetryGateway,
            TextView        tvUsername,
            LinearLayout    userBadgeLayout) {
        this.rootView            = rootView;
        this.btnConnect          = btnConnect;
        this.btnLogout           = btnLogout;
        this.heroCard            = heroCard;
        this.ivShieldIcon        = ivShieldIcon;
        this.ivStatusDot         = ivStatusDot;
        this.layoutHostChip      = layoutHostChip;
        this.shieldDisc          = shieldDisc;
        this.tvConnectError      = tvConnectError;
        this.tvDetectedIp        = tvDetectedIp;
        this.tvHostStatus        = tvHostStatus;
        this.tvProtectionSubtitle = tvProtectionSubtitle;
        this.tvProtectionTitle   = tvProtectionTitle;
        this.tvTelemetryGateway  = tvTelemetryGateway;
        this.tvUsername          = tvUsername;
        this.userBadgeLayout     = userBadgeLayout;
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    /**
     * Convenience overload with no parent and no attachment, used when the caller sets the
     * returned root as its content itself.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach; the root is added to parent only when attach is
     * true, which makes a non-null parent a precondition in that case.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attach) parent.addView(root);
        return bind(root);
    }

    /**
     * Checks run in declaration order and the first missing view ends binding, so only one absent
     * ID is reported even if several are gone; reusing id keeps the failing resource available to
     * missing for the message.
     */
    public static ActivityMainBinding bind(View root) {
        int id;

        id = R.id.btnConnect;
        AppCompatButton btnConnect = ViewBindings.findChildViewById(root, id);
        // The same three-step pattern repeats for every view below: set id, search the root's
        // descendants, throw if nothing matched.
        if (btnConnect == null) throw new NullPointerException(missing(root, id));

        id = R.id.btnLogout;
        TextView btnLogout = ViewBindings.findChildViewById(root, id);
        if (btnLogout == null) throw new NullPointerException(missing(root, id));

        id = R.id.heroCard;
        LinearLayout heroCard = ViewBindings.findChildViewById(root, id);
        if (heroCard == null) throw new NullPointerException(missing(root, id));

        id = R.id.ivShieldIcon;
        ImageView ivShieldIcon = ViewBindings.findChildViewById(root, id);
        if (ivShieldIcon == null) throw new NullPointerException(missing(root, id));

        id = R.id.ivStatusDot;
        ImageView ivStatusDot = ViewBindings.findChildViewById(root, id);
        if (ivStatusDot == null) throw new NullPointerException(missing(root, id));

        id = R.id.layoutHostChip;
        LinearLayout layoutHostChip = ViewBindings.findChildViewById(root, id);
        if (layoutHostChip == null) throw new NullPointerException(missing(root, id));

        id = R.id.shieldDisc;
        FrameLayout shieldDisc = ViewBindings.findChildViewById(root, id);
        if (shieldDisc == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvConnectError;
        TextView tvConnectError = ViewBindings.findChildViewById(root, id);
        if (tvConnectError == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvDetectedIp;
        TextView tvDetectedIp = ViewBindings.findChildViewById(root, id);
        if (tvDetectedIp == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvHostStatus;
        TextView tvHostStatus = ViewBindings.findChildViewById(root, id);
        if (tvHostStatus == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvProtectionSubtitle;
        TextView tvProtectionSubtitle = ViewBindings.findChildViewById(root, id);
        if (tvProtectionSubtitle == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvProtectionTitle;
        TextView tvProtectionTitle = ViewBindings.findChildViewById(root, id);
        if (tvProtectionTitle == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvTelemetryGateway;
        TextView tvTelemetryGateway = ViewBindings.findChildViewById(root, id);
        if (tvTelemetryGateway == null) throw new NullPointerException(missing(root, id));

        id = R.id.tvUsername;
        TextView tvUsername = ViewBindings.findChildViewById(root, id);
        if (tvUsername == null) throw new NullPointerException(missing(root, id));

        id = R.id.userBadgeLayout;
        LinearLayout userBadgeLayout = ViewBindings.findChildViewById(root, id);
        if (userBadgeLayout == null) throw new NullPointerException(missing(root, id));

        // Reached only after all fifteen lookups succeeded; the root cast happens here, so a
        // layout with a non-ScrollView root passes every child check and then fails with a
        // ClassCastException.
        return new ActivityMainBinding(
                (ScrollView) root,
                btnConnect, btnLogout, heroCard, ivShieldIcon, ivStatusDot,
                layoutHostChip, shieldDisc, tvConnectError, tvDetectedIp,
                tvHostStatus, tvProtectionSubtitle, tvProtectionTitle,
                tvTelemetryGateway, tvUsername, userBadgeLayout);
    }

    /**
     * Shared by every check in bind so each failure message has one form, built from the
     * resource's package-qualified name, for example the entry for tvHostStatus when that view is
     * absent.
     */
    private static String missing(View root, int id) {
        return "Missing required view with ID: " + root.getResources().getResourceName(id);
    }
}
