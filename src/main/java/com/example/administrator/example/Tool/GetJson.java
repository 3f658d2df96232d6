package com.example.administrator.example.Tool;

import com.example.administrator.example.Bean.User;
import com.google.gson.Gson;

public class GetJson {
    public User getJson(String json){
           try {
               User user=new Gson().fromJson(json,User.class);
            return user;
           }
           catch (Exception e){
           }
           return null;
    }
}
