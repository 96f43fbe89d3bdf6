/*
 * Binds the login screen's inflated layout to typed, final references for its sign-in button,
 * remember checkbox, three text inputs and error label, so callers skip repeated view lookups. A
 * caller either uses an inflate overload, which inflates the layout and then calls bind, or hands
 * an already inflated root straight to bind. Bind resolves each required view once and throws
 * before any instance exists if one is absent.
 */
package com.quavino.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavino.client.R;

public final class ActivityLoginBinding implements ViewBinding {

    /**
     * Holds the layout's top view; bind casts the root to ScrollView, so a layout whose root is
     * another type fails there with a ClassCastException.
     */
    private final ScrollView rootView;

    // View fields — names must match the IDs in activity_login.xml exactly
    public final AppCompatButton btnSignIn;
    public final CheckBox        cbRemember;
    public final EditText        etGateway;
    public final EditText        etPassword;
    public final EditText        etUsername;
    public final TextView        tvLoginError;

    private ActivityLoginBinding(
            ScrollView rootView,
            AppCompatButton btnSignIn,
            CheckBox        cbRemember,
            EditText        etGateway,
            EditText        etPassword,
            EditText        etUsername,
            TextView        tvLoginError) {
        this.rootView     = rootView;
        this.btnSignIn    = btnSignIn;
        this.cbRemember   = cbRemember;
        this.etGateway    = etGateway;
        this.etPassword   = etPassword;
        this.etUsername   = etUsername;
        this.tvLoginError = tvLoginError;
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    /**
     * Passes no parent, so the XML root's layout parameters are not resolved against any
     * container.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is always inflated unattached and added afterwards only when attach is true, so
     * parent must be non-null in that case; a non-null parent still lets the root's layout
     * parameters be generated for it.
     */
    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attach) parent.addView(root);
        return bind(root);
    }

    /**
     * Lookups run in a fixed order and stop at the first absent ID; id is reassigned before each
     * lookup so the exception text names the exact resource that failed, such as the password
     * field's full resource name.
     */
    public static ActivityLoginBinding bind(View root) {
        int id;

        id = R.id.btnSignIn;
        AppCompatButton btnSignIn = ViewBindings.findChildViewById(root, id);
        if (btnSignIn == null) throw new NullPointerException("Missing required view with ID: " +
                root.getResources().getResourceName(id));

        id = R.id.cbRemember;
        CheckBox cbRemember = ViewBindings.findChildViewById(root, id);
        if (cbRemember == null) throw new NullPointerException("Missing required view with ID: " +
                root.getResources().getResourceName(id));

        id = R.id.etGateway;
        EditText etGateway = ViewBindings.findChildViewById(root, id);
        if (etGateway == null) throw new NullPointerException("Missing required view with ID: " +
                root.getResources().getResourceName(id));

        id = R.id.etPassword;
        EditText etPassword = ViewBindings.findChildViewById(root, id);
        if (etPassword == null) throw new NullPointerException("Missing required view with ID: " +
                root.getResources().getResourceName(id));

        id = R.id.etUsername;
        EditText etUsername = ViewBindings.findChildViewById(root, id);
        if (etUsername == null) throw new NullPointerException("Missing required view with ID: " +
                root.getResources().getResourceName(id));

        id = R.id.tvLoginError;
        TextView tvLoginError = ViewBindings.findChildViewById(root, id);
        if (tvLoginError == null) throw new NullPointerException("Missing required view with ID: " +
                root.getResources().getResourceName(id));

        return new ActivityLoginBinding(
                (ScrollView) root, btnSignIn, cbRemember,
                etGateway, etPassword, etUsername, tvLoginError);
    }
}
