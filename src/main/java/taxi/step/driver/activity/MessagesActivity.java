/*
 * Lists the driver's messages and lets the driver write a new one or answer an existing one in a
 * single dialog, whose subject, body and parent id are kept in activity fields. The adapter's
 * onAnswer callback and the new-message menu item both set parentId before opening that dialog.
 * Text watchers keep the fields in step with the edit boxes, so onSaveInstanceState can store a
 * half-written message and onRestoreInstanceState can reopen it. Sending stores the message
 * through the app's database helper and refreshes the list.
 */
package taxi.step.driver.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import taxi.step.driver.R;
import taxi.step.driver.STDriverApp;
import taxi.step.driver.adapter.MessageAdapter;

public class MessagesActivity extends BaseActivity {
    private static final String MESSAGE_DIALOG = "messageDialog";
    private static final String PARENT_ID = "parentId";
    private static final String MESSAGE = "message";
    private static final String SUBJECT = "subject";
    private MessageAdapter messageAdapter;
    private ListView lvMessages;
    /**
     * Non-null only while the dialog is shown; onSaveInstanceState saves this as the flag for
     * reopening it.
     */
    private AlertDialog messageDialog;
    private String subject, message;
    /**
     * 0 means a new message with an editable subject; any other value is the id of the message
     * being answered, and the subject box is then locked.
     */
    private long parentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        lvMessages = (ListView)findViewById(R.id.lvMessages);
        // The adapter is assigned to the field inline so onMessage and the send button can refresh
        // it later.
        lvMessages.setAdapter(messageAdapter = new MessageAdapter(this) {
            @Override
            protected void onAnswer(long parentId, String subject) {
                MessagesActivity.this.parentId = parentId;
                MessagesActivity.this.subject = subject;
                showMessageDialog();
            }

        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_messages).setVisible(false);
        menu.findItem(R.id.menu_new_message).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_message) {
            // Only parentId is reset here; subject is already null when an earlier dialog has been
            // dismissed, because the dismiss listener clears it.
            parentId = 0;
            showMessageDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMessage(int newMessageCount) {
        // The new-message count is not needed here; the adapter reloads on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageAdapter.refresh();
            }
        });
    }

    private void showMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is "New message" for parentId 0 and "Your answer" otherwise.
        builder.setTitle(parentId == 0 ? "Новое сообщение" : "Ваш ответ");
        LinearLayout llContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_message, null, false);
        final EditText edSubject = (EditText) llContent.findViewById(R.id.edSubject);
        // The fields are non-null only when set by onAnswer or by restored state, so a fresh
        // new-message dialog starts empty.
        if (subject != null) {
            edSubject.setText(subject);
        }
        // Only a new message tracks subject edits. An answer keeps the parent's subject and
        // disables the box, so the subject can't change.
        if (parentId == 0) {
            edSubject.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    subject = edSubject.getText().toString();
                }
            });
        }
        else {
            edSubject.setEnabled(false);
        }

        final EditText edMessage = (EditText) llContent.findViewById(R.id.edMessage);
        if (message!=null) {
            edMessage.setText(message);
        }

        edMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is copied into the field so a state save can store the draft.
                message = edMessage.getText().toString();
            }
        });
        builder.setView(llContent);
        builder.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is taken straight from the boxes, not from the fields. For example, an
                // answer to message 42 is stored with parentId 42 and the locked subject.
                STDriverApp.getApplication(MessagesActivity.this).getDbHelper().newMessage(
                        edSubject.getText().toString(),
                        edMessage.getText().toString(),
                        parentId);
                messageAdapter.refresh();
            }
        });
        // Cancel with a null listener just dismisses; both buttons therefore end in the dismiss
        // listener below, which drops the draft.
        builder.setNegativeButton("Отмена", null);

        messageDialog = builder.create();
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clearing these means a later save records no open dialog and no leftover draft
                // text.
                messageDialog = null;
                message = subject = null;
            }
        });
        messageDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(MESSAGE_DIALOG, messageDialog!=null);
        outState.putString(SUBJECT, subject);
        outState.putString(MESSAGE, message);
        outState.putLong(PARENT_ID, parentId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved strings are read only when a dialog was open; otherwise they are ignored and
        // nothing is shown.
        if (savedInstanceState.getBoolean(MESSAGE_DIALOG)) {
            subject = savedInstanceState.getString(SUBJECT);
            message = savedInstanceState.getString(MESSAGE);
            parentId = savedInstanceState.getLong(PARENT_ID);
            showMessageDialog();
        }
    }
}
