/*
 * Holds two process-wide lists filled from server JSON arrays: product entries and score rules.
 * Each parseAll only appends to its static list, so a second call keeps both batches, and lookups
 * see the earlier entries first. A missing key leaves that field at its Java default. A
 * JSONException stops the loop but keeps the entries already added. Callers then read single
 * values through the static getters rather than through instances.
 */
package io.cymeria.hd.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigData {
    public static class Product {
        int     funcNum;
        int     id;
        String  name;
        int     price;
        int     type;
        String  item;
        /**
         * Shared by every Product instance; getFuncNum reads only its first entry.
         */
        private static ArrayList<Product> products = new ArrayList<Product>();

        public static void parseAll(JSONArray jsonArray) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must be a JSON object; the cast is checked at runtime, and a
                    // ClassCastException is not caught by the JSONException handler.
                    JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                    Product product = new Product();
                    if (jsonObject.has("id")) {
                        product.id = jsonObject.getInt("id");
                    }
                    if (jsonObject.has("name")) {
                        product.name = jsonObject.getString("name");
                    }
                    if (jsonObject.has("type")) {
                        product.type = jsonObject.getInt("type");
                    }
                    if (jsonObject.has("price")) {
                        product.price = jsonObject.getInt("price");
                    }
                    if (jsonObject.has("funcNum")){
                        product.funcNum = jsonObject.getInt("funcNum");
                    }
                    if (jsonObject.has("item")) {
                        product.item = jsonObject.getString("item");
                    }
                    products.add(product);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns funcNum of the first parsed product, or 200 when nothing has been parsed yet. If
         * the first product had no funcNum key, the result is 0, not 200.
         */
        public static int getFuncNum(){
            if (products.size() != 0){
                return products.get(0).funcNum;
            }
            return 200;
        }
    }

    public static class ScoreRule {
        int     id;
        int     score;
        String  type;
        int     times;
        private static  ArrayList<ScoreRule> rules = new ArrayList<ScoreRule>();

        public static void parseAll(JSONArray jsonArray){
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                    ScoreRule rule = new ScoreRule();
                    if (jsonObject.has("id")) {
                        rule.id = jsonObject.getInt("id");
                    }
                    if (jsonObject.has("type")) {
                        rule.type = jsonObject.getString("type");
                    }
                    if (jsonObject.has("score")) {
                        rule.score = jsonObject.getInt("score");
                    }
                    if (jsonObject.has("times")) {
                        rule.times =  jsonObject.getInt("times");
                    }
                    rules.add(rule);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Linear search for the first rule whose type equals the argument. Returns 0 when none
         * matches or the list is empty. Example: rules of type share with scores 5 and then 8 give
         * 5. type must be non-null, since equals is called on it.
         */
        public static int getScore(String type){

            int score = 0;

            for (int i = 0; i < rules.size(); i++){
                ScoreRule scoreRule = rules.get(i);
                if (type.equals(scoreRule.type)){
                    score = scoreRule.score;
                    break;
                }
            }

            return score;
        }


    }

}
