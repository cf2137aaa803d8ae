/*
 * Registration screen built on RegisterFragment. initViews binds the email, password and
 * confirmation fields. validateForm checks them in a fixed order and shows one dialog for the
 * first failure only. buildUser copies the field text into an AylaUser without checking it, so it
 * relies on validateForm having passed.
 */
package com.rensadex.OnyxCML.Controllers.User;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mitenia.aylasdk.AylaUser;
import com.zendara.Connect.R;
import com.rensadex.Onyx.RegisterFragment;

public class UTCMLRegisterFragment extends RegisterFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.cml_register_fragment, container, false);
    }

    @Override
    public void initViews() {
        // With no view there are no fields to look up, so nothing is bound.
        if( null == getView() ) {
            return;
        }

        email = (EditText) getView().findViewById(R.id.register_email);
        password = (EditText) getView().findViewById(R.id.register_password);
        confirmPassword = (EditText) getView().findViewById(R.id.register_confirm_password);

        // Both password fields take the email field's typeface so all three inputs look alike.
        password.setTypeface(email.getTypeface());
        confirmPassword.setTypeface(email.getTypeface());
    }

    @Override
    public boolean validateForm()
    {
        // One builder with a single dismiss button serves whichever check fails; each failure sets
        // its own message, opens the dialog and returns false.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

        if( email.getText().toString().isEmpty() )
        {
            builder.setMessage(getString(R.string.error_email_required));
            openDialog(builder);
            return false;
        }

        if( !Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches() )
        {
            builder.setMessage(getString(R.string.register_invalid_email));
            openDialog(builder);
            return false;
        }

        // The password must be 8 to 128 characters long and contain a lowercase letter, an
        // uppercase letter and a digit; "abcdefg1" fails for lack of an uppercase letter. Every
        // one of these failures shows the same length message.
        if( password.getText().length() < 8 ||
            password.getText().length() > 128 ||
            !password.getText().toString().matches(".*[a-z].*") ||
            !password.getText().toString().matches(".*[A-Z].*") ||
            !password.getText().toString().matches(".*[0-9].*") )
        {
            builder.setMessage(getString(R.string.error_password_length));
            openDialog(builder);
            return false;
        }
        if( !confirmPassword.getText().toString().equals(password.getText().toString()) )
        {
            builder.setMessage(getString(R.string.passwords_do_not_match));
            // On a mismatch only the confirmation is cleared, so the password stays for another
            // try.
            confirmPassword.setText("");
            openDialog(builder);
            return false;
        }

        return true;
    }

    @Override
    public AylaUser buildUser()
    {
        AylaUser user = new AylaUser();
        user.setEmail(email.getText().toString());
        user.setPassword(password.getText().toString());
        // Name and country are fixed values because the form asks for none of them.
        user.setFirstname("First");
        user.setLastname("Last");
        user.setCountry("United States");

        return user;
    }
}
