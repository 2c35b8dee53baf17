/*
 * Builds the JSON body of an API request: user, instruction, extra string parameters and a
 * signature. The signature is StringEncryption.SHA1 over all leaf values joined with ":", computed
 * while api_key is still in the object. api_key is then removed, so the key is signed but not
 * sent. Callers set user, key and instruction and add parameters, then call getServerMessage once.
 */
package net.ixmelor.ksiazkaserwisowa;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServerMessage {
    HttpURLConnection conn;
    URL url;
    private String user;
    private String instruction;
    private String apiKey;
    private JSONObject _server_message;
    /**
     * Pending extra parameters. assembleMessage moves each one into the message and removes it
     * from this map.
     */
    private HashMap<String, String> _extraParameters;
    private JSONObject response;
    public void initSM(){
        _server_message = new JSONObject();
        _extraParameters = new HashMap<String, String>();
    }
    StringEncryption encrypt;
    public ServerMessage(){
        initSM();
        encrypt = new StringEncryption();
    }
    //setters
    public void setApiKey(String key){ this.apiKey = key; }
    public void addParam(String key, String value){
        this._extraParameters.put(key, value);
    }
    //geters
    private String getApiKey(){ return this.apiKey; }
    //Functions
    private void concatValues(JSONObject jsonParent, List<String> values) {
        Iterator i = jsonParent.keys();
        while(i.hasNext()) {
            String key = (String)i.next();
            try{
                if(jsonParent.get(key) instanceof JSONObject) {
                    concatValues(jsonParent.getJSONObject(key), values);
                } else {
                    // A leaf that is not a String makes this cast throw. The error is caught for
                    // that key only, so it is left out and the other keys are still collected.
                    values.add((String) jsonParent.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void assembleMessage(){

        Log.d("ServerMessage", "assembleMessage: start");
        try {
            _server_message.put("user", this.getUser());
            Log.d("ServerMessage", "assembleMessage: added user: " + getUser());

            _server_message.put("instruction", this.getInstruction());
            Log.d("ServerMessage", "assembleMessage: added instruction: "+ getInstruction());

            Iterator it = _extraParameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                _server_message.put(pair.getKey().toString(),pair.getValue().toString());
                Log.d("ServerMessage", "assembleMessage: added parameter: "+ pair.getKey()+": " + pair.getValue());
                // Removing the entry leaves the map empty once the message is assembled.
                it.remove(); // avoids a ConcurrentModificationException
            }

            //add to the end always
            _server_message.put("api_key", this.getApiKey());
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private String getInstruction(){ return this.instruction; }
    public String  getConcatedValues(){
        ArrayList<String> list = new ArrayList<>();
        this.assembleMessage();
        concatValues(_server_message, list);
        return TextUtils.join(":",list);
    }
    public String getSignature(){
        String signature = null;
        try{
            // If signing throws, the signature stays null. JSONObject.put with a null value then
            // stores no "signature" key.
            signature = StringEncryption.SHA1(this.getConcatedValues());
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return signature;
    }
    private void appendSignature(){
        String signature = this.getSignature();
        try {
            _server_message.put("signature",signature);
        } catch ( Exception e ){
            e.printStackTrace();
        }
    }
    private void cleanKey(){
        // Runs only after signing, so the key takes part in the signature but is not sent.
        _server_message.remove("api_key");
    }
    public boolean isComplete(){return !this.getUser().isEmpty() && !this.getApiKey().isEmpty();}
    public JSONObject getServerMessage(){
        try{
            // Order matters: the signature must be computed while api_key is still present, and
            // only then is the key removed.
            this.appendSignature();
            this.cleanKey();
        } catch ( Exception e ){
            e.printStackTrace();
        }
        return _server_message;
    }

    public void setUser(String user){ this.user = user;}
    public String getUser() {return this.user;}
    public void setInstruction(String instruction){ this.instruction = instruction;}
}
