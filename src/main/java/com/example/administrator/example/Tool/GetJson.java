/*
 * GetJson turns a JSON string into a User with Gson and returns null instead of throwing when
 * parsing fails.
 */
package com.example.administrator.example.Tool;

import com.example.administrator.example.Bean.User;
import com.google.gson.Gson;

public class GetJson {
    public User getJson(String json){
           try {
               return new Gson().fromJson(json,User.class);
           }
           catch (Exception e){
           }
           return null;
    }
}
