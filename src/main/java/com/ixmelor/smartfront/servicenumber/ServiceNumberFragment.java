/*
 * Shows an alphabetised list of service numbers: it first loads them from the local ChatDBHelper
 * database, then asks the server for a refresh and reloads the database copy when that task
 * completes. The argument under ARGUS_KEY picks which set is read, since getServiceNumbers gets
 * true only for ARGUS_ADMIN. filledData wraps each ServiceNumber in a SortModel carrying a section
 * letter from its jpName, and the adapter uses those letters so the SideBar can jump to a section.
 * Tapping a row opens ServiceNumberDetailsActivity for that row's item.
 */
package com.ixmelor.smartfront.servicenumber;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmelor.android.utils.StringUtils;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.ChatDBHelper;
import com.ixmelor.smartfront.chat.view.sortlistiview.PinyinComparator;
import com.ixmelor.smartfront.chat.view.sortlistiview.SideBar;
import com.ixmelor.smartfront.chat.view.sortlistiview.SortModel;
import com.ixmelor.smartfront.deamon.OAAsyncTask;
import com.ixmelor.smartfront.deamon.OADeamonTaskListener;
import com.ixmelor.smartfront.deamon.OADeamonTaskResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceNumberFragment extends Fragment {
    public static String ARGUS_KEY = "ServiceNumberFragment.ARGUS_KEY";
    public static int ARGUS_SUBSCRIBED = 1;
    public static int ARGUS_ADMIN= 2;
    /**
     * Defaults to the subscribed list when no arguments are given or the key is absent.
     */
    private int mFragmentType = ARGUS_SUBSCRIBED;
    private ListView mListView;//服务号列表
    private ServiceNumberAdapter mAdapter;
    private SideBar sideBar;
    private TextView dialog;
    private PinyinComparator pinyinComparator;
    /**
     * Replaced on each load and refresh with the sorted list built by filledData, then handed to
     * the adapter.
     */
    private List<SortModel< ServiceNumber>> SourceDateList;
    private Activity mActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mActivity = this.getActivity();
        pinyinComparator = new PinyinComparator();

        // Arguments are read here so mFragmentType is set before onCreateView picks which list to
        // query.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFragmentType = bundle.getInt(ARGUS_KEY, ARGUS_SUBSCRIBED);
        }

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.service_number_fragment,
                null);

        // mListView, mAdapter and sideBar are all assigned in this method, and the sidebar
        // listener below relies on mAdapter being set before any touch.
        mListView = (ListView) rootview.findViewById(R.id.listview);

        /*安装侧边栏**/
        sideBar = (SideBar) rootview.findViewById(R.id.sidebar);
        dialog = (TextView) rootview.findViewById(R.id.toast);
        sideBar.setTextView(dialog);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = mAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position);
                }

            }
        });
        /*加载服务号**/
        List<ServiceNumber> appContactModels = ChatDBHelper.getInstant(this.mActivity).getServiceNumbers(mFragmentType == ARGUS_ADMIN);
        SourceDateList = filledData(appContactModels);
        mAdapter = new ServiceNumberAdapter(getContext(), SourceDateList);
        mListView.setAdapter(mAdapter);
        /*刷新服务号列表**/
        OAAsyncTask.PostGetSubscribedServiceNumber(this.mActivity, new OADeamonTaskListener(){

            @Override
            public void onResult(OADeamonTaskResult result) {
                // On success the list is read again from the database, not from the task result;
                // on failure the cached list stays on screen and the exception message is toasted.
                if (result.getResultCode() == OADeamonTaskResult.TaskComplete) {
                    List<ServiceNumber> appContactModels = ChatDBHelper.getInstant(
                            mActivity).getServiceNumbers(mFragmentType == ARGUS_ADMIN);
                    SourceDateList = filledData(appContactModels);
                    mAdapter.updateListView(SourceDateList);
                }else {
                    Toast.makeText(mActivity, result.getE().getMessage(), Toast.LENGTH_SHORT)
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
                ServiceNumberDetailsActivity.handAction(mActivity, mAdapter.getItem(position));
            }
        });


        return rootview;
    }

    /**
     * 为ListView填充数据
     *
     * @param appContactModels
     * @return
     */
    private List<SortModel<ServiceNumber>> filledData( List<ServiceNumber> appContactModels) {
        // Stays null when the input is null, so a null list from the database yields a null list
        // for the adapter.
        List<SortModel<ServiceNumber>> mSortList = null;
        if (appContactModels != null) {
            mSortList = new ArrayList<SortModel<ServiceNumber>>();

            for (int i = 0; i < appContactModels.size(); i++) {
                SortModel<ServiceNumber> sortModel = new SortModel<ServiceNumber>();
                ServiceNumber contact = appContactModels.get(i);
                String name = contact.name;
                String uid = contact.id;
                String pinyin = contact.jpName;
                sortModel.setName(name);
                sortModel.setUid(uid);
                sortModel.setTrueObject(contact);
                // For example, jpName "zhfw" gives "Z", "1abc" gives "#", and an empty or missing
                // jpName also gives "#".
                if (StringUtils.hasText(pinyin)) {
                    String sortString = pinyin.substring(0, 1).toUpperCase();

                    // 正则表达式，判断首字母是否是英文字母
                    if (sortString.matches("[A-Z]")) {
                        sortModel.setSortLetters(sortString.toUpperCase());
                    } else {
                        sortModel.setSortLetters("#");
                    }

                } else {
                    sortModel.setSortLetters("#");
                }

                mSortList.add(sortModel);

                //添加完成后调用排序，将列表按照拼音排序
                Collections.sort(mSortList, pinyinComparator);
            }
        }
        return mSortList;
    }
}
