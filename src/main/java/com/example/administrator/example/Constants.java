/*
 * Holds per-park map settings in a static map that getMap fills on first use with a single entry
 * keyed by building ID "0A2L01". getConfig only looks up that map, so any other park ID returns
 * null. searchConfig is never set here, so it stays null.
 */
package com.example.administrator.example;

import java.util.HashMap;

public class Constants {
       private static HashMap<String,Config> map=new HashMap<>();
       public static class Config{
           public String buildingID;
           /**
            * Default navigation zoom; the one built-in entry overrides it with 0.5.
            */
           public double naviZoomLevel=1.5;
           public NaviConfig sameFloor;
           public NaviConfig differentFloor;
           public SearchConfig searchConfig;
       }
       public static class NaviConfig{
           public String startFloorID;
           public double startX;
           public double startY;
           public String endFloorId;
           public double endX;
           public double endY;
       }
       public static class SearchConfig{
           public String targetId;
           public String targetKeyWord;
           public double targetX;
           public double targetY;

       }
       public static Config getConfig(String parkId){
           return getMap().get(parkId);
       }
    private static HashMap<String,Config>getMap(){
        // Filling only when empty means the entry is built once per process, and later calls
        // return the same map and the same Config object.
        if(map.isEmpty()){
            Config bj=new Config();
            bj.buildingID="0A2L01";
            bj.naviZoomLevel=0.5;
            NaviConfig bjSameFloor=new NaviConfig();
            bjSameFloor.startFloorID="0A2L01F01";
            bjSameFloor.startX=1.3555739510415837E7;
            bjSameFloor.startY=3.6560680385145093E6;
            bjSameFloor.endFloorId="0A2L01F01";
            bjSameFloor.endX=1.35557527463767E7;
            bjSameFloor.endY=3.65606239609395E6;
            bj.sameFloor=bjSameFloor;
            NaviConfig bjDifferentFloor =new NaviConfig();
            bjDifferentFloor.startFloorID="04KI01B02";
            bjDifferentFloor.startX=1.35088175986551E7;
            bjDifferentFloor.startY=3.66132367223208E6;
            bjDifferentFloor.endFloorId="04KI01B01";
            bjDifferentFloor.endX=1.35087447760545E7;
            bjDifferentFloor.endY=3.66138169296379E6;
            bj.differentFloor=bjDifferentFloor;
            map.put(bj.buildingID,bj);
        }

        return map;
    }
}
