/*
 * Runs the driver sign-in screen. If a login and a password are already saved, it goes straight to
 * MainActivity. Otherwise the user signs in with a login and password, or asks for a password to
 * be sent to a 10-digit phone number by SMS or by call. Each server request is built and executed
 * on a new thread, and its callbacks hand UI changes back with runOnUiThread. The llLogin and
 * llGetPassword panels are switched so that one of them shows, and a password passed to onPassword
 * is filled in and submitted as if the user pressed the login button.
 */
package taxi.step.driver.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.api.GetPasswordByCallRequest;
import taxi.step.driver.api.GetPasswordBySMSRequest;
import taxi.step.driver.api.LoginRequest;
import taxi.step.driver.event.PasswordListener;

public class StartActivity extends AppCompatActivity implements PasswordListener {

    /**
     * Bundle keys under which onSaveInstanceState stores visibility and open-dialog flags, which
     * onRestoreInstanceState reads back.
     */
    private static final String PASSWORD_RESTORATION = "passwordRestoration";
    private static final String MESSAGE_1 = "message1";
    private static final String MESSAGE_2 = "message2";
    private static final String SMS_DIALOG = "smsDialog";
    private static final String PHONE_DIALOG = "phoneDialog";

    private EditText edLogin;
    private EditText edPassword;
    private EditText edPhone;
    private View llLogin;
    private View llGetPassword;
    private TextView tvMessage1;
    private TextView tvMessage2;
    /**
     * Each of these holds its dialog while it is on screen. Its dismiss listener sets the field
     * back to null, so a non-null value means the dialog is still showing; onSaveInstanceState and
     * onPassword rely on this.
     */
    private Dialog smsDialog;
    private Dialog phoneDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The login success callback writes both keys together. When both are present, the
        // activity finishes and opens MainActivity without building the layout, so none of the
        // view fields below are assigned.
        if (prefs.contains("login") && prefs.contains("password")) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } else {

            setContentView(R.layout.activity_start);
            Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
            setSupportActionBar(myToolbar);

            edLogin = (EditText) findViewById(R.id.edLogin);
            edPassword = (EditText) findViewById(R.id.edPassword);
            edPhone = (EditText) findViewById(R.id.edPhone);
            llLogin = findViewById(R.id.llLogin);
            llGetPassword = findViewById(R.id.llGetPassword);
            tvMessage1 = (TextView) findViewById(R.id.tvMessage1);
            tvMessage2 = (TextView) findViewById(R.id.tvMessage2);

            // Prefills the login field with the stored value, or with an empty string when none is
            // saved.
            edLogin.setText(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("login", ""));


            // Login button: hides any earlier error, then runs LoginRequest on a new thread with
            // the current field values.
            findViewById(R.id.bnLogin).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvMessage1.setVisibility(View.GONE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The values are captured in finals so that the success callback
                            // stores exactly the pair that was sent.
                            final String login = edLogin.getText().toString();
                            final String password = edPassword.getText().toString();
                            new LoginRequest(StartActivity.this, login, password) {

                                @Override
                                protected void onSuccess(Object message) {
                                    super.onSuccess(message);
                                    // commit writes synchronously, so the credentials are stored
                                    // before MainActivity starts. On the next launch, onCreate
                                    // finds both keys and skips this screen.
                                    PreferenceManager.getDefaultSharedPreferences(StartActivity.this)
                                            .edit().putString("login", login)
                                            .putString("password", password)
                                            .commit();
                                    // After a successful login the receiver enabled by the SMS
                                    // password request is switched off.
                                    STDriverApp.getApplication(StartActivity.this).disableSMSReceiver();
                                    finish();
                                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                                }

                                @Override
                                protected void onFail(Object message) {
                                    // The failure and fault callbacks both use tvMessage1: onFail
                                    // shows an access-denied text and onFault shows a
                                    // server-communication error.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvMessage1.setText("В доступе отказано");
                                            tvMessage1.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                @Override
                                protected void onFault() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvMessage1.setText("Сбой связи с сервером");
                                            tvMessage1.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }.execute();
                        }
                    }).start();
                }
            });

            // Switches to the password panel, hides the login error and copies the typed login
            // into the phone field.
            findViewById(R.id.tvGetPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llLogin.setVisibility(View.GONE);
                    llGetPassword.setVisibility(View.VISIBLE);
                    tvMessage1.setVisibility(View.GONE);
                    edPhone.setText(edLogin.getText().toString());
                }
            });

            // Asks for a password by SMS once the phone number passes the check below.
            findViewById(R.id.bnGetPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String phone = edPhone.getText().toString();
                    // Accepts exactly ten characters, all digits. For example, "0123456789"
                    // passes, "012345678" fails the length test and "01234-6789" fails the
                    // pattern. On failure the hint appears in tvMessage2 and no request is sent.
                    if (phone.length() != 10 || !phone.matches("[0-9]+")) {
                        tvMessage2.setText("Веедите последние 10 цифр номера");
                        tvMessage2.setVisibility(View.VISIBLE);
                    } else {
                        tvMessage2.setVisibility(View.GONE);
                        // The SMS receiver is enabled, with this activity passed in, before the
                        // request goes out, so it is already active when the SMS can arrive. The
                        // call path below does not enable it.
                        STDriverApp.getApplication(StartActivity.this).enableSMSReceiver(StartActivity.this);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new GetPasswordBySMSRequest(StartActivity.this, phone) {

                                    @Override
                                    protected void onSuccess(Object message) {
                                        // The dialog is created on the UI thread, which is why
                                        // runOnUiThread is used here.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSMSDialog();
                                            }
                                        });
                                    }

                                    @Override
                                    protected void onFail(final Object errMessage) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An error object equal to "CANNOT WORK" selects the
                                                // access-refused text. Any other value gives the
                                                // generic error text.
                                                tvMessage2.setText(errMessage.equals("CANNOT WORK") ?
                                                        "В предоставлении доступа отказано" : "Ошибка");
                                                tvMessage2.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }

                                    @Override
                                    protected void onFault() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvMessage2.setText("Сбой связи с сервером");
                                                tvMessage2.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }.execute();
                            }
                        }).start();
                    }
                }
            });

            // Same validation and error handling as the SMS button, but it sends
            // GetPasswordByCallRequest and shows the call dialog on success. It does not enable
            // the SMS receiver.
            findViewById(R.id.bnGetPasswordByCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String phone = edPhone.getText().toString();
                    if (phone.length() != 10 || !phone.matches("[0-9]+")) {
                        tvMessage2.setText("Веедите последние 10 цифр номера");
                        tvMessage2.setVisibility(View.VISIBLE);
                    } else {
                        tvMessage2.setVisibility(View.GONE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new GetPasswordByCallRequest(StartActivity.this, phone) {

                                    @Override
                                    protected void onSuccess(Object message) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPhoneDialog();
                                            }
                                        });
                                    }

                                    @Override
                                    protected void onFail(final Object errMessage) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvMessage2.setText(errMessage.equals("CANNOT WORK") ?
                                                        "В предоставлении доступа отказано" : "Ошибка");
                                                tvMessage2.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }

                                    @Override
                                    protected void onFault() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvMessage2.setText("Сбой связи с сервером");
                                                tvMessage2.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }.execute();
                            }
                        }).start();
                    }
                }
            });
        }
    }

    /**
     * On the password panel, Back returns to the login panel and hides its error instead of
     * leaving. Only from the login panel does it turn off the SMS receiver and perform the default
     * back action.
     */
    @Override
    public void onBackPressed() {
        if (llGetPassword.getVisibility() == View.VISIBLE) {
            llLogin.setVisibility(View.VISIBLE);
            llGetPassword.setVisibility(View.GONE);
            tvMessage2.setVisibility(View.GONE);
        } else {
            STDriverApp.getApplication(this).disableSMSReceiver();
            super.onBackPressed();
        }
    }

    /**
     * Shows the SMS notice. The OK button has a null listener, so it just closes the dialog. Any
     * dismissal clears smsDialog and returns to the login panel with the phone copied into the
     * login field.
     */
    private void showSMSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle("ST Driver");
        builder.setMessage("На указанный номер отправлено SMS с паролем");
        builder.setPositiveButton(android.R.string.ok, null);
        smsDialog = builder.create();
        smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                smsDialog = null;
                llLogin.setVisibility(View.VISIBLE);
                llGetPassword.setVisibility(View.GONE);
                edLogin.setText(edPhone.getText().toString());
            }
        });
        smsDialog.show();
    }

    /**
     * Counterpart of showSMSDialog for the call notice, tracked in phoneDialog.
     */
    private void showPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
        builder.setTitle("ST Driver");
        builder.setMessage("На указанный номер сейчас будет сделан звонок с паролем");
        builder.setPositiveButton(android.R.string.ok, null);
        phoneDialog = builder.create();
        phoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                phoneDialog = null;
                llLogin.setVisibility(View.VISIBLE);
                llGetPassword.setVisibility(View.GONE);
                edLogin.setText(edPhone.getText().toString());
            }
        });
        phoneDialog.show();
    }

    /**
     * Only visibility flags and open-dialog flags are stored. The dialogs themselves are rebuilt
     * by onRestoreInstanceState rather than saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PASSWORD_RESTORATION, llGetPassword.getVisibility() == View.VISIBLE);
        outState.putBoolean(MESSAGE_1, tvMessage1.getVisibility() == View.VISIBLE);
        outState.putBoolean(MESSAGE_2, tvMessage2.getVisibility() == View.VISIBLE);
        // Because the dismiss listeners null these fields, a dialog closed before saving is
        // recorded as false and is not shown again.
        outState.putBoolean(SMS_DIALOG, smsDialog != null);
        outState.putBoolean(PHONE_DIALOG, phoneDialog != null);
    }

    /**
     * Reapplies the saved flags in order: the panel first, then the dialogs, then message
     * visibility.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean(PASSWORD_RESTORATION)) {
            llLogin.setVisibility(View.GONE);
            llGetPassword.setVisibility(View.VISIBLE);
        }
        // Recreating a dialog sets up its dismiss listener again, so closing it later still
        // returns to the login panel.
        if (savedInstanceState.getBoolean(SMS_DIALOG)) {
            showSMSDialog();
        }
        if (savedInstanceState.getBoolean(PHONE_DIALOG)) {
            showPhoneDialog();
        }
        if (savedInstanceState.getBoolean(MESSAGE_1)) {
            tvMessage1.setVisibility(View.VISIBLE);
        }
        if (savedInstanceState.getBoolean(MESSAGE_2)) {
            tvMessage2.setVisibility(View.VISIBLE);
        }
        // Registers this activity to receive passwords through onPassword. Within this class, this
        // is the only place where that registration happens.
        STDriverApp.getApplication(StartActivity.this).setPasswordListener(this);
    }

    /**
     * Takes a delivered password, switches to the login panel with the phone as the login and the
     * password filled in, then submits it.
     */
    @Override
    public void onPassword(final String password) {
        // A Handler created here is bound to the calling thread's looper, so the work runs on a
        // later pass of that looper rather than inside the caller.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (smsDialog != null) {
                    // Dismissing runs the dialog's own listener, which also nulls the field and
                    // switches panels. The lines below repeat that switch for the case where no
                    // dialog is open.
                    smsDialog.dismiss();
                }
                if (phoneDialog != null) {
                    phoneDialog.dismiss();
                }
                llLogin.setVisibility(View.VISIBLE);
                llGetPassword.setVisibility(View.GONE);
                edLogin.setText(edPhone.getText().toString());
                edPassword.setText(password);
                // A programmatic click runs the bnLogin listener. The delivered password therefore
                // goes through the same LoginRequest flow, which stores the credentials and opens
                // MainActivity on success.
                findViewById(R.id.bnLogin).performClick();
            }
        });
    }
}
