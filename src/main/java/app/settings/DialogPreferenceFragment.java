/*
 * Preference dialog fragment that hands each stage of its dialog to a SlnkDialogPreference when
 * the bound preference is one: creation, showing, view binding, builder setup and closing. For
 * other preferences it keeps the base behavior, except that outside touches do not cancel.
 * newInstance stores the preference key under "key", the argument the base class reads to find its
 * preference.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

import java.lang.invoke.MethodHandles;

public class DialogPreferenceFragment extends PreferenceDialogFragmentCompat {
   private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

   public static DialogPreferenceFragment newInstance(String key) {
      DialogPreferenceFragment fragment = new DialogPreferenceFragment();
      Bundle arguments = new Bundle(1);
      arguments.putString("key", key);
      fragment.setArguments(arguments);
      return fragment;
   }

   @Override
   public Dialog onCreateDialog(Bundle bundle) {
      Dialog dialog = super.onCreateDialog(bundle);
      // Applies to every preference type, so a tap outside never closes the dialog.
      dialog.setCanceledOnTouchOutside(false);
      if(this.getPreference() instanceof SlnkDialogPreference) {
         final SlnkDialogPreference preference = (SlnkDialogPreference)this.getPreference();
         preference.onDialogCreated(dialog);
         // Tells the preference once the dialog is on screen, when its buttons exist.
         dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
               preference.onDialogShown(dialogInterface);
            }
         });
      }

      return dialog;
   }

   @Override
   protected void onBindDialogView(View view) {
      super.onBindDialogView(view);
      if(this.getPreference() instanceof SlnkDialogPreference) {
         ((SlnkDialogPreference)this.getPreference()).onBindDialogView(view);
      }

   }

   @Override
   public void onDialogClosed(boolean positiveResult) {
      if(this.getPreference() instanceof SlnkDialogPreference) {
         ((SlnkDialogPreference)this.getPreference()).onDialogClosed(positiveResult);
      }

   }

   @Override
   protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
      if(this.getPreference() instanceof SlnkDialogPreference) {
         final SlnkDialogPreference preference = (SlnkDialogPreference)this.getPreference();
         // These replace the positive and negative buttons the base class has already put on the
         // builder, and the preference can change them again in its own hook below.
         builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
               preference.onPositiveButtonClick(dialogInterface, which);
            }
         });
         builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
               preference.onNegativeButtonClick(dialogInterface, which);
            }
         });
         // The builder returned by the preference is the one handed to the base call.
         builder = preference.onPrepareDialogBuilder(builder);
      }

      super.onPrepareDialogBuilder(builder);
   }
}
