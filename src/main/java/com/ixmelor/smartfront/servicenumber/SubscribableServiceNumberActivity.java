/*
 * Lists every service number the server offers for subscription, fetched by
 * OAAsyncTask.PostGetAllSubscribableServiceNumber. The adapter starts with no data and is filled
 * only from the task result, so nothing is read from a local cache here. Tapping a row opens
 * ServiceNumberDetailsActivity for that item, the back button finishes the screen and the search
 * button opens SearchServiceNumberActivity. Other code opens this screen through handAction.
 */
package com.ixmelor.smartfront.servicenumber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

import java.util.List;

public class SubscribableServiceNumberActivity extends MySecurityInterceptActivity implements View.OnClickListener {

    private ListView mListView;//服务号列表
    private SubscribableServiceNumberAdpater mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribable_service_number);

        mListView = (ListView) findViewById(R.id.listview);
        // Built with a null list because the rows only arrive in the async callback below.
        mAdapter =  new SubscribableServiceNumberAdpater(this,null);
        mListView.setAdapter(mAdapter);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        /*加载订阅号列表**/
        OAAsyncTask.PostGetAllSubscribableServiceNumber(this, new OADeamonTaskListener() {
            @Override
            public void onResult(OADeamonTaskResult result) {
                if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
                    // The task result is cast unchecked to a List of ServiceNumber, so the task
                    // must hand back that type or a ClassCastException is thrown here.
                    List<ServiceNumber> list = (List<ServiceNumber>) result.getResult();
                    mAdapter.updateList(list);
                }else {
                    // On failure the list stays as it was and the exception message is shown
                    // briefly.
                    Toast.makeText(SubscribableServiceNumberActivity.this, result.getE().getMessage(), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //这里要利用adapter.getItem(position)来获取当前position所对应的对象
                /*打开服务号详情**/
                ServiceNumberDetailsActivity.handAction(SubscribableServiceNumberActivity.this, mAdapter.getItem(position));
            }
        });

    }

    /**
     * Starts this activity with no extras, because it loads all it needs from the server.
     */
    public static void handAction(Context context){

        Intent intent = new Intent(context, SubscribableServiceNumberActivity.class);
        context.startActivity(intent);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                finish();
                break;
            case R.id.search:
                /*处理搜索**/
                SearchServiceNumberActivity.handAction(SubscribableServiceNumberActivity.this);
                break;
        }
    }
}
