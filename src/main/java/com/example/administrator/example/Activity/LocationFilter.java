/*
 * Runs the car park screen for one car owner. It lists the owner's stations and cars, shows the
 * chosen station's details, and books, cancels or navigates for the chosen car. onCreate requests
 * both lists. A station click fetches that station's details and rechecks the booking if a car is
 * already chosen; a car choice saves the car and rechecks if a station is already chosen.
 * setClickable decides which of the three action buttons work. Book and cancel confirm through
 * showDialog, and closing that dialog rechecks the booking. Requests pass a type string from "1"
 * to "6" to GetMessage; the station list goes through LocationTask.
 */
package com.example.administrator.example.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.administrator.example.Bean.Park;
import com.example.administrator.example.Bean.ParkMessage;
import com.example.administrator.example.Bean.Station;
import com.example.administrator.example.R;
import com.example.administrator.example.Tool.GetMessage;
import com.example.administrator.example.Tool.LocationTask;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Car park screen: the stations of the user, the user's cars, the details of the chosen car park,
 * and booking, cancelling and navigating for the chosen car there.
 */
public class LocationFilter extends BaseActivity {
    /**
     * Private preferences file "user": "car_owner_um" is read as a fallback owner, and "car_num"
     * holds the last chosen car.
     */
    SharedPreferences preferences;
    /**
     * Owner id sent as car_owner_um. The intent extra wins, then the stored value, then an empty
     * string.
     */
    String user;
    /**
     * Null until a station is clicked; chooseCar only triggers a booking check once this is set.
     */
    String depotCode;
    String depotName;
    /**
     * Null until chooseCar runs; a station click only triggers a booking check once this is set.
     */
    String carNum;
    /**
     * Same order as the rows of stationList, so a click position indexes it directly.
     */
    List<Station> stations = new ArrayList<>();
    /**
     * Same order as the rows of carList, so chooseCar's index picks the matching car.
     */
    ArrayList<String> carNums = new ArrayList<>();
    /**
     * Last Park passed to setClickable; the cancel dialog reads its name and planned time from it.
     */
    Park park;
    /**
     * The open confirm dialog, or null; closeDialog does nothing while it is null.
     */
    AlertDialog dialog;
    ListView stationList;
    ListView carList;
    TextView depotInfo;
    Button book;
    Button cancel;
    Button navigate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_filter);
        preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        user = getIntent().getStringExtra("user");
        if (user == null) {
            user = preferences.getString("car_owner_um", "");
        }
        stationList = findViewById(R.id.station_list);
        carList = findViewById(R.id.car_list);
        depotInfo = findViewById(R.id.depot_info);
        book = findViewById(R.id.book);
        cancel = findViewById(R.id.cancel);
        navigate = findViewById(R.id.navigate);
        // All three actions stay disabled until setClickable enables them.
        book.setEnabled(false);
        cancel.setEnabled(false);
        navigate.setEnabled(false);

        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                depotCode = stations.get(i).getDepot_code();
                depotName = stations.get(i).getDepot_name();
                new GetMessage(getString(R.string.park_message_url), new FormBody.Builder()
                        .add("depot_code", depotCode)
                        .build(), LocationFilter.this, "1").execute();
                // A booking check needs both a car and a station; without a car it waits for
                // chooseCar.
                if (carNum != null) {
                    checkAppoint();
                }
            }
        });
        carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                chooseCar(i);
            }
        });

        book.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm first. The message is the station name and the car, and OK sends both as
                // request "3".
                showDialog("预约", depotName + "\n" + carNum, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new GetMessage(getString(R.string.appoint_url), new FormBody.Builder()
                                .add("car_num", carNum)
                                .add("depot_code", depotCode)
                                .build(), LocationFilter.this, "3").execute();
                    }
                });
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel request carries only the car, not the station.
                showDialog("取消预约", park.getPark_name() + "\n" + park.getAppoint_plan_time2(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new GetMessage(getString(R.string.cancel_appoint_url), new FormBody.Builder()
                                .add("car_num", carNum)
                                .build(), LocationFilter.this, "5").execute();
                    }
                });
            }
        });
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation needs no confirmation and sends only the car.
                new GetMessage(getString(R.string.navigation_url), new FormBody.Builder()
                        .add("car_num", carNum)
                        .build(), LocationFilter.this, "6").execute();
            }
        });

        // Both lists are requested at start: stations through LocationTask, cars as request "2".
        new LocationTask(getString(R.string.station_url), new FormBody.Builder()
                .add("car_owner_um", user)
                .build(), this).execute();
        new GetMessage(getString(R.string.car_num_url), new FormBody.Builder()
                .add("car_owner_um", user)
                .build(), this, "2").execute();
    }

    public void setStation(List<Station> stations) {
        // Null becomes an empty list so clicks and the loop never see null. For example, station A
        // with 3 of 10 spaces usable shows as "A  3/10".
        this.stations = stations == null ? new ArrayList<Station>() : stations;
        List<String> items = new ArrayList<>();
        for (Station station : this.stations) {
            items.add(station.getDepot_name() + "  " + station.getUsable_park() + "/" + station.getSumPark());
        }
        stationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        // The waiting1 view is hidden once the list is filled, even when it is empty.
        findViewById(R.id.waiting1).setVisibility(View.GONE);
    }

    public void setCarNums(ArrayList<String> carNums) {
        this.carNums = carNums == null ? new ArrayList<String>() : carNums;
        carList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, this.carNums));
        if (!this.carNums.isEmpty()) {
            // The saved car is preselected. With ["A","B"] and "B" saved, index 1 is chosen; an
            // unknown or missing car gives -1, so the first car is chosen.
            int i = this.carNums.indexOf(preferences.getString("car_num", ""));
            chooseCar(i < 0 ? 0 : i);
        }
    }

    /**
     * State 1 enables only book, and state 2 enables cancel and navigate; any other value, such as
     * 0, disables all three.
     */
    public void setClickable(int state, Park park) {
        this.park = park;
        book.setEnabled(state == 1);
        cancel.setEnabled(state == 2);
        navigate.setEnabled(state == 2);
    }

    /**
     * Dismisses the open dialog, clears the field and reruns the booking check after a book or
     * cancel.
     */
    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            checkAppoint();
        }
    }

    /**
     * With a null park the old text stays. Otherwise the lines are name, address and "空闲 3/10",
     * plus one line per common entry such as "type 1/4".
     */
    public void setParkMessage(Park park, String requestType) {
        if (park == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append(park.getDepot_name()).append("\n").append(park.getDepot_addr()).append("\n")
                .append("空闲 ").append(park.getUsable_park()).append("/").append(park.getSumPark());
        if (park.getCommon() != null) {
            for (ParkMessage message : park.getCommon()) {
                text.append("\n").append(message.getType_name()).append(" ")
                        .append(message.getUsable_park()).append("/").append(message.getSumPark());
            }
        }
        depotInfo.setText(text);
    }

    /**
     * The index must be within carNums. Saving the car makes it the preselected choice the next
     * time setCarNums runs.
     */
    void chooseCar(int i) {
        carNum = carNums.get(i);
        carList.setItemChecked(i, true);
        preferences.edit().putString("car_num", carNum).apply();
        if (depotCode != null) {
            checkAppoint();
        }
    }

    /**
     * Sends the chosen car and station as request "4".
     */
    void checkAppoint() {
        new GetMessage(getString(R.string.check_appoint_url), new FormBody.Builder()
                .add("car_num", carNum)
                .add("depot_code", depotCode)
                .build(), this, "4").execute();
    }

    /** Shows a dialog whose "确定" runs the request and leaves the dialog open; "取消" closes it. */
    void showDialog(String title, String message, View.OnClickListener ok) {
        // OK gets a null listener here and its own listener after show(), because getButton
        // returns null before the dialog is shown. A listener set on the button does not dismiss
        // the dialog. Each call replaces the dialog field.
        dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        closeDialog();
                    }
                })
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok);
    }
}
