/*
 * Builds request signatures and JSON bodies for the SDK calls made by UnityPlayerActivity. Each
 * Get*Sign method fills a flat list of alternating keys and values in alphabetical key order. It
 * takes game_id, user_id and channel_id from the shared payData map. GetSign then joins the pairs,
 * appends the game secret and hashes the text with MD5.EncryptStr.
 */
package com.zalsavo.zombies;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GuoZiHelper {
    /**
     * The list holds key, value, key, value, and so on. For example, ["a","1","b","2"] with secret
     * "s" signs "a=1&b=2&secret=s" as 32 uppercase hex characters. An odd-sized list makes
     * list.get(index+1) throw IndexOutOfBoundsException. A null value is appended as the text
     * "null".
     */
    public static String GetSign(List<String> list,String secret)
    {
        StringBuffer stringBuffer = new StringBuffer();
        int index = 0;
        while (index<list.size())
        {
            stringBuffer.append(list.get(index)).append("=").append(list.get(index+1)).append("&");
            index+=2;
        }
        // Each pair already ends with '&', so the secret pair follows directly. With an empty
        // list, the signed text is just "secret=" followed by the secret.
        stringBuffer.append("secret").append("=").append(secret);
        return MD5.EncryptStr(stringBuffer.toString());
    }

    public static String GetMD5(String strContent)
    {
        return MD5.EncryptStr(strContent);
    }

    // 加参数的时候记得按参数名排列
    public static JSONObject GetJson(List<String> list)
    {
        try
        {
            JSONObject jO = new JSONObject();
            int index = 0;
            while (index < list.size())
            {
                jO.put(list.get(index), list.get(index + 1));
                index += 2;
            }
            return jO;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Signs the ten values that CreateRole puts in its JSON body. The channel is signed under
     * cur_channel, and user_id is whatever loginNotify stored in payData.
     */
    public static String GetRoleSign(Map<String,String> payData, String role_id, String role_name
            , String op_ip, String game_server, String attach
            , String op_time, String nonce_str){
        List<String> list = new ArrayList<String>();
        list.add("attach"); list.add(attach);
        list.add("cur_channel"); list.add(payData.get("channel_id"));
        list.add("game_id"); list.add(payData.get("game_id"));
        list.add("game_server"); list.add(game_server);
        list.add("nonce_str"); list.add(nonce_str);
        list.add("op_ip"); list.add(op_ip);
        list.add("op_time"); list.add(op_time);
        list.add("role_id");list.add(role_id);
        list.add("role_name");list.add(role_name);
        list.add("user_id"); list.add(payData.get("user_id"));
        return GetSign(list,payData.get("game_secret"));
    }

    /**
     * Signs fifteen enter-game fields in alphabetical key order, with the server_id argument
     * placed under the key game_server.
     */
    public static String GetSubmitSign(Map<String,String> payData, String is_new, String role_id, String role_level
            , String role_name, String server_id, String power
            , String login_time, String member_level, String currency
            , String bind_currency, String point, String role_create_time
            , String last_upgrade_time){
        List<String> list = new ArrayList<String>();
        list.add("bind_currency"); list.add(bind_currency);
        list.add("currency"); list.add(currency);
        list.add("game_id"); list.add(payData.get("game_id"));
        list.add("game_server"); list.add(server_id);
        list.add("is_new"); list.add(is_new);
        list.add("last_upgrade_time"); list.add(last_upgrade_time);
        list.add("login_time"); list.add(login_time);
        list.add("member_level"); list.add(member_level);
        list.add("point"); list.add(point);
        list.add("power"); list.add(power);
        list.add("role_create_time"); list.add(role_create_time);
        list.add("role_id"); list.add(role_id);
        list.add("role_level"); list.add(role_level);
        list.add("role_name"); list.add(role_name);
        list.add("user_id"); list.add(payData.get("user_id"));
        return GetSign(list, payData.get("game_secret"));
    }

    /**
     * Signs the same eleven values that BuyGoods puts in its payment JSON, excluding sign itself.
     */
    public static String GetBuyGoodsSign(Map<String,String> payData, String trade_id, String role_id, String total_fee
            , String role_level, String game_server, String body
            , String attach, String notify_url, String nonce_str){
        List<String> list = new ArrayList<String>();
        list.add("attach"); list.add(attach);
        list.add("body"); list.add(body);
        list.add("game_id"); list.add(payData.get("game_id"));
        list.add("game_server"); list.add(game_server);
        list.add("nonce_str"); list.add(nonce_str);
        list.add("notify_url"); list.add(notify_url);
        list.add("role_id"); list.add(role_id);
        list.add("role_level"); list.add(role_level);
        list.add("total_fee"); list.add(total_fee);
        list.add("trade_id");list.add(trade_id);
        list.add("user_id"); list.add(payData.get("user_id"));
        return GetSign(list,payData.get("game_secret"));
    }

}
