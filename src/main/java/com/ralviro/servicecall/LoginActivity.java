/*
 * Handles employee sign-in. login checks connectivity and that both fields are filled, then posts
 * a "login" request through RestClient. On a zero Error code, it stores the user's details through
 * the Brain application object and starts MainActivity; otherwise it shows an error message and
 * the error image. When the previous sign-in chose auto-login, onCreate fills in the saved
 * credentials and calls login straight away.
 */
package com.ralviro.servicecall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoginActivity extends Activity
{
    private TextView mErrorMessage;
    private EditText mEmployeeMobilePhone;
    private EditText mEmployeePassword;
    private ImageView mErrorRobot;
    private CheckBox mCheckBox;
    private ProgressBar mProgressBar;
    private Brain brain;
    /**
     * Kept for the activity's lifetime; each attempt overwrites the same keys.
     */
    private RequestParams params = new RequestParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The app's Application class must be Brain, or this cast fails.
        brain = (Brain) getApplicationContext();
        getViewById();
        // The flag is stored as the text "true" or "false" by the success handler, and only "true"
        // starts auto-login.
        if(brain.getSP("userDetails","isAutoLogin").equals("true")){
            mCheckBox.setChecked(true);
            mEmployeeMobilePhone.setText(brain.getSP("userDetails","userMobilePhone"));
            mEmployeePassword.setText(brain.getSP("userDetails","userPassword"));
            // login does not use its View argument, so null is accepted here.
            login(null);
        }
    }

    /**
     * Must run before login, which uses every view found here.
     */
    private void getViewById() {
        mEmployeeMobilePhone = (EditText)findViewById(R.id.employeeMobilePhone);
        mEmployeePassword = (EditText)findViewById(R.id.employeePassword);
        mCheckBox = (CheckBox)findViewById(R.id.checkBox);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorMessage = (TextView)findViewById(R.id.errorMessage);
        mErrorRobot = (ImageView)findViewById(R.id.errorRobot);
    }

    public void login(View view){
        // Without a connection, nothing is sent and the entered details stay as they are.
        if(!brain.isConnectingToInternet()){
            mErrorMessage.setText(R.string.no_internet_connection);
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorRobot.setVisibility(View.VISIBLE);
        }else{
            final String sEmployeeMobilePhone = mEmployeeMobilePhone.getText().toString();
            final String sEmployeePassword = mEmployeePassword.getText().toString();
            // Clears errors from an earlier attempt before validating again.
            mEmployeeMobilePhone.setError(null);
            mEmployeePassword.setError(null);
            mErrorMessage.setVisibility(View.GONE);
            mErrorRobot.setVisibility(View.GONE);
            params.put("action","login");
            try {
                // matches("") is true only for an empty string, so blank spaces pass. The phone is
                // checked first, so with both fields empty only the phone error is shown.
                if(!sEmployeeMobilePhone.matches("")){
                    if(!sEmployeePassword.matches("")){

                        params.put("EmployeeMobilePhone", sEmployeeMobilePhone);
                        params.put("EmployeePassword", sEmployeePassword);
                        RestClient.post(params, new JsonHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                mProgressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    // Zero means the details were accepted; any other value is
                                    // treated as wrong details.
                                    if(response.getInt("Error") == 0){
                                        // The checkbox state decides the next launch's auto-login.
                                        // When it is unchecked, the stored password is overwritten
                                        // with an empty string.
                                        brain.setSP("userDetails", "isAutoLogin", mCheckBox.isChecked() ? "true" : "false");
                                        brain.setSP("userDetails", "userMobilePhone", sEmployeeMobilePhone);
                                        // The password is kept only for auto-login, which signs in with it.
                                        brain.setSP("userDetails", "userPassword", mCheckBox.isChecked() ? sEmployeePassword : "");
                                        brain.setSP("userDetails", "userID", response.getString("EmployeeID"));
                                        brain.setSP("userDetails", "userName", response.getString("EmployeeName"));
                                        // The key and the response field are spelled "Supper" on
                                        // both sides, so they must change together.
                                        brain.setSP("userDetails", "userIsSupper", response.getString("EmployeeIsSupper"));
                                        Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
                                        // This activity is not finished, so it stays below
                                        // MainActivity on the back stack.
                                        startActivity(mainActivity);
                                    }else{
                                        mErrorMessage.setText(R.string.wrong_details);
                                        mErrorMessage.setVisibility(View.VISIBLE);
                                        mErrorRobot.setVisibility(View.VISIBLE);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // A response that lacks "Error" or a user field lands here,
                                    // shown as the board message rather than as wrong details.
                                    mErrorMessage.setText(R.string.board_message);
                                    mErrorMessage.setVisibility(View.VISIBLE);
                                    mErrorRobot.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                mErrorMessage.setText(R.string.board_message);
                                mErrorMessage.setVisibility(View.VISIBLE);
                                mErrorRobot.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFinish() {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }, "api.php");
                    }else{
                        mEmployeePassword.setError(getString(R.string.password_field_empty));
                    }
                }else{
                    mEmployeeMobilePhone.setError(getString(R.string.mobile_field_empty));
                }
            } catch (Exception e) {
                mErrorMessage.setText(R.string.board_message);
                mErrorMessage.setVisibility(View.VISIBLE);
                mErrorRobot.setVisibility(View.VISIBLE);
            }

        }
    }
}
