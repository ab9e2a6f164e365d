/*
 * Builds one tab per employee by fetching the employee list from the server with a GET of table
 * "Employees". Each employee gets a `ClosedCallsFragment` tab, titled by name and carrying the
 * employee ID. The pager and tabs are wired up only after the reply arrives. The screen closes if
 * the request fails.
 */
package com.ralviro.servicecall;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ralviro.servicecall.adapters.ViewPagerAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;

public class CallHistory extends AppCompatActivity {

    /**
     * Assigned inside the response callback, so it stays null until a successful reply arrives.
     */
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

    }

    private void setupViewPager(final ViewPager viewPager) {
        // Declared final so the anonymous handler can fill it once the reply arrives.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(
                getSupportFragmentManager());

        RequestParams params = new RequestParams();
        params.put("tableName", "Employees");

        RestClient.get(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    // The try sits inside the loop, so an entry missing "EmployeeName" or
                    // "EmployeeID" is skipped while the rest are still added. For example, with
                    // three employees where the second lacks an ID, two tabs result.
                    try {
                        ClosedCallsFragment closedCallsFragment = new ClosedCallsFragment();
                        adapter.addFragment(closedCallsFragment, response.getJSONObject(i).getString("EmployeeName"), response.getJSONObject(i).getString("EmployeeID"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // The adapter is attached only after every fragment is added; until the reply
                // arrives, the pager has no adapter.
                viewPager.setAdapter(adapter);

                tabLayout = (TabLayout) findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(viewPager);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // Any failed request closes the screen instead of showing an empty pager.
                finish();
            }

        }, "v1/get/list");

    }
}
