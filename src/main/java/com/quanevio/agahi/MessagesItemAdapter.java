/*
 * Adapts one member's messages into list rows. The constructor loads them from the hosting
 * MessagesActivity's database and shows or hides that activity's empty-state text. Each row is
 * then drawn from the in-memory list in the Farsi font.
 */
package com.quanevio.agahi;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MessagesItemAdapter extends BaseAdapter  {
	private Context context;
    DBController DB;
    int member_id;

    ImageView noimage  ;
    Typeface tf;
    
    
    public ArrayList<util.Message> messages ;
    public MessagesItemAdapter(Context c,int themember_id) {
        member_id = themember_id;
        context = c;
        // The context must be a MessagesActivity whose DB field is already set, because the cast
        // and the query below both depend on it.
        DB=((MessagesActivity)context).DB;
        noimage=new ImageView(context);
        tf=Farsi.GetFarsiFont(context);

        messages=new ArrayList<util.Message>();
            // An empty list is handed to getMessages, and its size straight afterwards decides the
            // empty-state text: with zero messages the "nologin" view becomes visible, otherwise
            // it is removed from layout.
            DB.getMessages(messages,member_id);
            if(messages.size()==0){
                ((TextView)((MessagesActivity)context).findViewById(R.id.nologin)).setVisibility(View.VISIBLE);
            }else{
                ((TextView)((MessagesActivity)context).findViewById(R.id.nologin)).setVisibility(View.GONE);
            }
    }

    public int getCount() {
    	Log.e("MASSAGES: getCount",""+messages.size());
        return messages.size();
    }
    public Object getItem(int position) {
        return null;
    }
    public long getItemId(int position) {
    	// The row id is the message's own id, so getCount must report the same list that positions
    	// index into.
    	return messages.get(position).id;
    }
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) 
        { 
          LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // Rows are inflated only when no recycled view is offered, so every text field below is
          // rewritten on each bind to avoid showing a previous message.
          convertView = vi.inflate(R.layout.sample_message_item, null); 
             }

        util.Message message=messages.get(position);
    
        ((TextView)convertView.findViewById(R.id.message_title)).setTypeface(tf);
        ((TextView)convertView.findViewById(R.id.message_title)).setText(Farsi.Convert(message.em+"\n"+ message.te+"\n"+"با نام: "+ message.ti));

        ((TextView)convertView.findViewById(R.id.message_body)).setTypeface(tf);
        ((TextView)convertView.findViewById(R.id.message_body)).setText(Farsi.Convert(message.bo));

        ((TextView)convertView.findViewById(R.id.message_date)).setTypeface(tf);
        ((TextView)convertView.findViewById(R.id.message_date)).setText(Farsi.Convert(message.de));

        // Email and phone are packed into the row's content description with a fixed marker
        // between them, so any reader of this value must split on exactly that marker string.
        convertView.setContentDescription(message.em+"EmailAndTelSeparator"+message.te);

          return convertView;
   }	


}
