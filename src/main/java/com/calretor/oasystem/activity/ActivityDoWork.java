/*
 * Shows the user's handled documents as a paged pull-to-refresh list. initData submits a DoWork
 * message to NetworkProcessor, and its callback onMsg posts the user name and the inherited
 * currentPage to the server. On the UI thread, onMsg then clears the list for page 1, parses the
 * XML reply into doWorkList and runs mHandler to end the refresh, set the title count and redraw.
 * doWorkList is shared by the parser, the inner adapter and the item click listener. Pulling down
 * reloads page 1, pulling up appends the next page, and a refershData broadcast while resumed
 * reloads page 1.
 */
package com.calretor.oasystem.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.DoWorkEntity;
import com.calretor.oasystem.layout.NavigationLayout;
import com.calretor.oasystem.mediator.MediatorUser;
import com.calretor.oasystem.network.CoreMsg;
import com.calretor.oasystem.network.Msg;
import com.calretor.oasystem.network.NetgCallback;
import com.calretor.oasystem.network.NetworkProcessor;
import com.calretor.oasystem.widget.CustomProgressDialog;
import com.calretor.oasystem.widget.CustomToast;
import com.calretor.oasytem.manger.IntentNameManger;
import com.calretor.oasytem.manger.OAUserInfoManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActivityDoWork extends ActivityBase implements NetgCallback {

    private final String TAG = "ActivityDoWork";

    private NavigationLayout navigationLayout;
    private PullToRefreshListView lvDoWrok;
    private BaseAdapter mDoWorkListAdapter;
    private MediatorUser mediatorUser;
    private OAUserInfoManager userInfo;
    private ArrayList<DoWorkEntity> doWorkList;
    /**
     * Record count read from the 条数 tag of the latest reply; it keeps its old value when a reply
     * has no such tag.
     */
    private int totalCount;

    /**
     * Created with the activity on the main thread; onMsg hands it the UI work on that thread,
     * not on the thread that called onMsg.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Ends the pull indicator after every load, whether or not any rows arrived.
            lvDoWrok.onRefreshComplete();

            // Called after each load, though only the first load (from initView) shows the dialog;
            // refreshes rely on the pull indicator.
            CustomProgressDialog.hideProgressDialog();

            // The title shows the server total, not the list size: with 23 in 条数 and 10 rows
            // loaded it reads 已办文件(23). An empty list shows a toast and forces the count to 0.
            if (doWorkList.size() > 0) {
                navigationLayout.getTv_title().setText("已办文件(" + totalCount + ")");
            } else {
                CustomToast.getInstant(ActivityDoWork.this).showToast("暂时没有已办文件哦");
                navigationLayout.getTv_title().setText("已办文件(0)");
            }

            // Runs last so the adapter redraws from doWorkList as the parser has just left it.
            mDoWorkListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views exist for any lookup made during
        // the base class's creation.
        setContentView(R.layout.do_work_layout);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initVariable() {

        mediatorUser = new MediatorUser();
        userInfo = OAUserInfoManager.getInstance(this);
        // Created once and never replaced, because the adapter and the click listener both read
        // this same list.
        doWorkList = new ArrayList<DoWorkEntity>();

    }

    @Override
    protected void initView() {

        navigationLayout = (NavigationLayout) findViewById(R.id.navLayout);
        lvDoWrok = (PullToRefreshListView) findViewById(R.id.lvDowork);
        lvDoWrok.getRefreshableView().setSelector(R.color.gred);

        // The adapter keeps no copy of the rows and reads doWorkList on every call.
        mDoWorkListAdapter = new DoWorkListAdapter(this);
        lvDoWrok.setAdapter(mDoWorkListAdapter);

        // imageHome, imageRefersh and imageExit are inherited fields, bound here to this layout's
        // buttons.
        imageHome = (ImageView) findViewById(R.id.btnHome);

        imageRefersh = (ImageView) findViewById(R.id.btnRefersh);

        imageExit = (ImageView) findViewById(R.id.btnExit);

        // Shown before the first request; mHandler hides it once that reply has been handled.
        CustomProgressDialog.showProgressDialog(this, "正在加载...");

    }

    @Override
    protected void initData() {
        // Each call submits one DoWork message, and the page sent is whatever currentPage holds
        // when onMsg runs.
        NetworkProcessor.getImageProcessor()
                .submitNewTask(new Msg(CoreMsg.DoWork, this));

    }

    @Override
    protected void setViewClick() {

        // The left nav button and the three images all use this activity as their click listener.
        navigationLayout.getBtn_left().setOnClickListener(this);

        imageHome.setOnClickListener(this);
        imageRefersh.setOnClickListener(this);
        imageExit.setOnClickListener(this);

        lvDoWrok.setOnRefreshListener(mOnRefreshListener);
        lvDoWrok.getRefreshableView().setOnItemClickListener(
                onItemClickListener);

    }

    @Override
    protected void setNav() {
        navigationLayout.getBtn_right().setVisibility(View.GONE);
        navigationLayout.getTv_title().setText("已办文件");
    }

    @Override
    public void onMsg(Msg msg) {

        Object object;

        // Only DoWork is acted on; other message types fall through and are ignored.
        switch (msg.getCoreMsg()) {

            case DoWork:

                // LinkedHashMap keeps the parameters in insertion order: userId, then page.
                Map<String, String> map = new LinkedHashMap<String, String>();
                map.put("userId", userInfo.getUserName());
                map.put("page", currentPage.toString());

                // The request is made here, before the hop to the UI thread; only the reply text
                // is carried into the Runnable.
                object = mediatorUser
                        .doWork("http://172.21.153.40:8080/AndroidOA/jh/exchgeneral",
                                "tozbPage", map);

                final String xml = object.toString();
                // Clearing, parsing and redrawing run together on the UI thread, so the adapter
                // never reads doWorkList halfway through an update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                // Clearing only on page 1 lets later pages append. With 10 rows from page 1, a
                // pull-up sends page 2 and its rows are added after those 10.
                if (currentPage == 1) {
                    doWorkList.clear();
                }

                try {

                    parseDoWorkData(xml);

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // dispatchMessage runs handleMessage right away on this thread instead of queuing
                // it. It runs after a parse error too, so the refresh and the dialog still close.
                mHandler.dispatchMessage(mHandler.obtainMessage(0));
                    }
                });

                break;

            default:
                break;
        }

    }

    private OnRefreshListener2<ListView> mOnRefreshListener = new OnRefreshListener2<ListView>() {

        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-down restarts at page 1, so onMsg replaces the old rows.
            currentPage = 1;
            initData();
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // currentPage is raised before initData, so the request carries the new page number.
            currentPage++;
            initData();

        }
    };

    // 已办的解析
    private void parseDoWorkData(String xmlResponse)
            throws XmlPullParserException, IOException {
        // A new pull parser walks the whole reply string event by event until END_DOCUMENT.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();

        parser.setInput(new StringReader(xmlResponse));

        int eventType = parser.getEventType();
        DoWorkEntity entity = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();

                    System.out.println(tag);

                    if (tag != null) {
                        // A tag ending in 数据要素 opens a new entry; the field tags that follow fill
                        // it until its end tag adds it to doWorkList.
                        if (tag.endsWith("数据要素")) {
                            entity = new DoWorkEntity();

                        } else if (tag.endsWith("标题")) {
                            // Any tag ending in 标题 sets the title, while the other fields need an
                            // exact tag name.
                            entity.setTitle(parser.nextText());

                        } else if (tag.equals("接收时间")) {

                            entity.setTime(parser.nextText());

                        } else if (tag.equals("上一办理人")) {

                            entity.setUpHandle(parser.nextText());

                        } else if (tag.equals("公文状态")) {

                            entity.setStatus(parser.nextText());

                        } else if (tag.equals("表单")) {

                            entity.setFrom(parser.nextText());

                        } else if (tag.equals("标识")) {

                            entity.setIdentification(parser.nextText());

                        } else if (tag.equals("条数")) {

                            // 条数 holds the total for the whole result and is kept apart from the
                            // entries.
                            totalCount = Integer.parseInt(parser.nextText());

                        }

                    }

                    break;
                case XmlPullParser.END_TAG:
                    // Entries are appended on their closing tag, after their fields are set, so
                    // rows keep the reply's order.
                    if (parser.getName().endsWith("数据要素")) {
                        doWorkList.add(entity);
                    }
                    break;
                default:
                    break;
            }
            // nextText already leaves the parser on each field's end tag, so next steps past it
            // and that end tag never reaches the switch.
            eventType = parser.next();
        }
    }

    /**
     * Row adapter over the outer doWorkList. getItem and getItemId carry no data, so the click
     * listener reads the list by position instead.
     */
    class DoWorkListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public DoWorkListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return doWorkList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;

            // A row view is inflated only when none is recycled; its two TextViews are cached in a
            // ViewHolder tag so reused rows skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.lv_dowork_item, null);
                viewHolder.tvTilte = (TextView) convertView
                        .findViewById(R.id.tvTitle);
                viewHolder.tvContent = (TextView) convertView
                        .findViewById(R.id.tvContent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DoWorkEntity doWorkEntity = doWorkList.get(position);
            if (doWorkEntity != null) {

                viewHolder.tvTilte.setText(doWorkEntity.getTitle());
                // The second line joins time, status and previous handler with slashes.
                viewHolder.tvContent.setText(doWorkEntity.getTime() + "/"
                        + doWorkEntity.getStatus() + "/"
                        + doWorkEntity.getUpHandle());
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView tvTilte;
            public TextView tvContent;
        }

    }

    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent;
            // the pull-to-refresh header takes the first position
            DoWorkEntity entity = doWorkList.get(position - 1);
            // Only the destination depends on the form: "Swdoc" opens ActivityDoWorkDetail and
            // every other value opens ActivityComingFileDetail. Both get identical extras.
            if (entity.getFrom().equals("Swdoc")) {
                intent = new Intent(ActivityDoWork.this,
                        ActivityDoWorkDetail.class);
                intent.putExtra("identification", entity.getIdentification());
                intent.putExtra("doWork", true);
                intent.putExtra("isShowBtn", false);
                intent.putExtra(IntentNameManger.type, 1);
                startActivity(intent);

            } else {

                intent = new Intent(ActivityDoWork.this,
                        ActivityComingFileDetail.class);
                intent.putExtra("identification", entity.getIdentification());
                intent.putExtra("doWork", true);
                intent.putExtra("isShowBtn", false);
                intent.putExtra(IntentNameManger.type, 1);
                startActivity(intent);
            }
            // The transition applies to whichever detail screen was started.
            overridePendingTransition(R.anim.push_top_out, R.anim.push_top_in);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // A refershData broadcast reloads page 1 while this receiver is registered.
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentNameManger.refershData);
        // Registered on each resume and removed in onPause, so the broadcast is only heard while
        // this screen is in the foreground.
        registerReceiver(broadcastReceiver, filter);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same reload as a pull-down: page 1, so the list is replaced.
            currentPage = 1;
            initData();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
