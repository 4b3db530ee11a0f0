/*
 * Lets the user add a bank beneficiary in two server round trips and pick an IFSC code from a
 * searchable list. Each button click shows the shared loader, builds a query URL from stored
 * credentials and form fields on a new thread, and passes it to submitBeneficiary or
 * fetchIfscList, which hand it to HttpTask. Their listener stores the reply in responseText and
 * sends the handler a message whose code says how to read it: 0 for the add and OTP replies, 1 for
 * the IFSC list. The add reply with "OTP sent" yields the beneficiaryId that the OTP request later
 * sends, so the submit step must succeed before the OTP step.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mavennonlinercneapp.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddBene extends Fragment {

    /**
     * Preferences file MyPrefs. Requests read Username, Password, sendermobile and senderid from
     * it, and a completed add writes the raw reply under data.
     */
    SharedPreferences prefs;
    /**
     * Id returned with the "OTP sent" reply. It is null until then and is sent as beneid by the
     * OTP request.
     */
    String beneficiaryId;
    View rootView;

    EditText accountNoInput;
    EditText nameInput;
    EditText ifscInput;
    EditText otpInput;

    ImageView ifscLookupButton;
    Button submitButton;
    Button otpButton;

    /**
     * Text view inside the current IFSC dialog. It is reassigned each time the list dialog is
     * built, so row taps and the Ok button always use the latest dialog.
     */
    TextView ifscText;
    private IfscAdapter ifscAdapter;
    ProgressDialog progressDialog;

    /**
     * Loading indicator shown before each request and dismissed by the handler or by onError.
     */
    LoadingHelper loader;
    /**
     * Last reply body, written by the listener just before it messages the handler, which then
     * parses it. Both flows share this one field.
     */
    String responseText = "";
    /**
     * Entries parsed from the latest IFSC reply. Each lookup replaces it with a new list instead
     * of appending.
     */
    private ArrayList<IfscEntry> ifscList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_add_bene, container, false);

        prefs = getActivity().getSharedPreferences(
                "MyPrefs", Context.MODE_PRIVATE);

        accountNoInput = rootView.findViewById(R.id.etAccountNo);
        nameInput = rootView.findViewById(R.id.etName);
        ifscInput = rootView.findViewById(R.id.etIFSC);
        otpInput = rootView.findViewById(R.id.etOTP);

        ifscLookupButton = rootView.findViewById(R.id.imgIfsc);
        submitButton = rootView.findViewById(R.id.bttnSubmit);
        otpButton = rootView.findViewById(R.id.bttnOTP);


        // Fetches the IFSC list; the picker dialog appears only once the reply reaches handler
        // case 1.
        ifscLookupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                loader = LoadingHelper.getInstance();
                loader.show(getActivity(), getString(R.string.title_pleasewait), false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Credentials are URL-encoded as UTF-8 so characters such as & or
                            // spaces do not break the query string. A missing preference gives
                            // null, which the encoder rejects; the exception is only printed.
                            fetchIfscList(BaseUrlProvider.getBaseUrl(getContext()) + "getifsc.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                                    + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8"));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();

            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Fields are checked in order account, IFSC, name. Only the first empty one is
                // reported and focused, and no request is sent.
                if (accountNoInput.getText().toString().equals("")) {
                    showMessage("Please enter account no");
                    accountNoInput.requestFocus();
                } else if (ifscInput.getText().toString().equals("")) {
                    showMessage("Please enter IFSC");
                    ifscInput.requestFocus();
                } else if (nameInput.getText().toString().equals("")) {
                    showMessage("Please enter name");
                    nameInput.requestFocus();
                } else {

                    loader = LoadingHelper.getInstance();
                    loader.show(getActivity(), getString(R.string.title_pleasewait), false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both benemobile and mobile carry the stored sendermobile value.
                                // Name, IFSC and account number come straight from the form as
                                // typed.
                                submitBeneficiary(BaseUrlProvider.getBaseUrl(getContext()) + "addbene.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                                        + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8")
                                        + "&benemobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8")
                                        + "&mobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8")
                                        + "&senderid=" + URLEncoder.encode(prefs.getString("senderid", null), "UTF-8")
                                        + "&benename=" + URLEncoder.encode(nameInput.getText().toString(), "UTF-8")
                                        + "&beneifsc=" + URLEncoder.encode(ifscInput.getText().toString(), "UTF-8")
                                        + "&accountno=" + URLEncoder.encode(accountNoInput.getText().toString(), "UTF-8"));
                                // Logs the same URL with the password value replaced by ***.
                                System.out.println(BaseUrlProvider.getBaseUrl(getContext()) + "addbene.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                                        + "&Password=***"
                                        + "&benemobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8")
                                        + "&mobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8")
                                        + "&senderid=" + URLEncoder.encode(prefs.getString("senderid", null), "UTF-8")
                                        + "&benename=" + URLEncoder.encode(nameInput.getText().toString(), "UTF-8")
                                        + "&beneifsc=" + URLEncoder.encode(ifscInput.getText().toString(), "UTF-8")
                                        + "&accountno=" + URLEncoder.encode(accountNoInput.getText().toString(), "UTF-8"));

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }

            }
        });


        otpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only checks that the OTP is non-empty; its format is left to the server.
                if (otpInput.getText().toString().equals("")) {
                    showMessage("Please enter otp");
                    otpInput.requestFocus();
                } else {

                    loader = LoadingHelper.getInstance();
                    loader.show(getActivity(), getString(R.string.title_pleasewait), false);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reuses submitBeneficiary, so this reply is also handled by
                                // handler case 0, where "Beneficiary added" completes the flow.
                                submitBeneficiary(BaseUrlProvider.getBaseUrl(getContext()) + "addbeneotp.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                                        + "&Password=" + URLEncoder.encode(prefs.getString("Password", null), "UTF-8")
                                        + "&mobile=" + URLEncoder.encode(prefs.getString("sendermobile", null), "UTF-8")
                                        + "&beneid=" + URLEncoder.encode(beneficiaryId, "UTF-8")
                                        + "&otp=" + URLEncoder.encode(otpInput.getText().toString(), "UTF-8"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();

                }
            }
        });

        return rootView;
    }


    /**
     * Starts HttpTask for the given URL and routes its reply to handler case 0 through
     * responseText. On a network error the loader is dismissed and a generic message is shown,
     * with no handler message. If creating the task throws, the exception text becomes
     * responseText; the handler then tries to parse it as XML and shows the parse error.
     */
    private void submitBeneficiary(String myurl) {
        try {
            // The regex replaces everything after Password= up to the next &, e.g.
            // "...&Password=abc&mobile=9" is logged as "...&Password=***&mobile=9".
            System.out.println("output:........" + myurl.replaceAll("Password=[^&]*", "Password=***"));
            new HttpTask(getActivity(), myurl, new ResponseListener() {
                @Override
                public void onResponse(String responseData) {

                    responseText = responseData;
                    handler.sendEmptyMessage(0);
                }

                @Override
                public void onError() {
                    loader.dismiss();
                    showMessage("Network error, please try again");
                }
            }).execute();

        } catch (Exception ex) {
            responseText = ex.getMessage();
            handler.sendEmptyMessage(0);
        }
    }

    // 0: add-beneficiary response, 1: IFSC list response
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The handler is built in a field initializer, so messages run on the looper of the
            // thread that created the fragment. That is why view updates happen here and not in
            // the HttpTask listener.
            switch (msg.what) {

                case 0:

                    loader.dismiss();

                    try {

                        System.out.println("Response: " + responseText);
                        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        InputSource inputSource = new InputSource(new ByteArrayInputStream(responseText.getBytes()));

                        Document doc = db.parse(inputSource);
                        doc.getDocumentElement().normalize();
                        // Only the first data element is read. A reply without one dismisses the
                        // loader and shows nothing.
                        NodeList nodeList = doc.getElementsByTagName("data");
                        if (nodeList.getLength() > 0) {
                            Element element = (Element) nodeList.item(0);
                            String strstatus = getTagValue("status", element);
                            String strmessage = getTagValue("message", element);
                            // Status and message are matched exactly and case-sensitively. "OTP
                            // sent" switches the form to the OTP step: the submit button hides,
                            // the OTP button and field appear, and the name field is locked.
                            if (strstatus.equals("Success") && strmessage.equals("OTP sent")) {
                                beneficiaryId = getTagValue("id", element);
                                submitButton.setVisibility(View.GONE);
                                otpButton.setVisibility(View.VISIBLE);
                                otpInput.setVisibility(View.VISIBLE);
                                nameInput.setEnabled(false);

                            } else if (strstatus.equals("Success") && strmessage.equals("Beneficiary added")) {
                                // "Beneficiary added" ends the flow. The form fields are cleared,
                                // and the raw XML reply is saved under data with a synchronous
                                // commit before the message is shown.
                                accountNoInput.getText().clear();
                                ifscInput.getText().clear();
                                nameInput.getText().clear();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("data", responseText);
                                editor.commit();

                                showMessage(strmessage);

                            } else {
                                // Any other status or message, including failures, is shown to the
                                // user as the server's message text.
                                showMessage(strmessage);
                            }

                        }
                    } catch (Exception ex) {
                        // Parse errors land here and are shown as the exception message. So do
                        // missing tags, which make getTagValue throw.
                        showMessage(ex.getMessage());
                    }

                    break;
                case 1:
                    loader.dismiss();

                    try {
                        ifscList = new ArrayList<>();
                        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        InputSource inputSource = new InputSource(new ByteArrayInputStream(responseText.getBytes()));
                        Document doc = db.parse(inputSource);
                        doc.getDocumentElement().normalize();
                        // Each Recharge element supplies Bank, IFSCode and Id. A reply with none
                        // yields an empty list, but the dialog is still shown.
                        NodeList nodeList = doc.getElementsByTagName("Recharge");
                        if (nodeList.getLength() > 0) {
                            for (int s = 0; s < nodeList.getLength(); s++) {

                                Node node = nodeList.item(s);

                                if (node.getNodeType() == Node.ELEMENT_NODE) {

                                    Element element = (Element) node;

                                    String Bank = getTagValue("Bank", element);
                                    String IFSCode = getTagValue("IFSCode", element);
                                    String Id = getTagValue("Id", element);
                                    ifscList.add(new IfscEntry(Id, Bank, IFSCode));

                                }
                            }
                        }
                        ifscAdapter = new IfscAdapter(getActivity(), ifscList);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.list_view, null);

                        EditText search = dialogView.findViewById(R.id.search);
                        ListView listView = dialogView.findViewById(R.id.listView);
                        ifscText = dialogView.findViewById(R.id.tvIfsc);

                        listView.setAdapter(ifscAdapter);
                        // Every text change re-filters the adapter by bank-name prefix.
                        search.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                ifscAdapter.getFilter().filter(s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });

                        // Not cancelable, so the dialog closes only through Ok or Cancel.
                        builder.setCancelable(false);
                        builder.setView(dialogView);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Copies whatever the dialog's IFSC text shows, which is set by
                                // the last tapped row. Without a tap it is the view's initial
                                // text.
                                ifscInput.setText(ifscText.getText().toString());
                            }

                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        // Dialog buttons exist only after show, so their colour is set in the show
                        // listener rather than on the builder.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                            }
                        });
                        dialog.show();

                    } catch (Exception ex) {
                        // Failures here are only printed. The loader is already dismissed and no
                        // dialog appears.
                        ex.printStackTrace();
                    }

                    break;

                case 2:
                    progressDialog.dismiss();
                    WebView wv = new WebView(getActivity());
                    wv.loadData(responseText, "text/html", "utf-8");
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(R.string.app_name);
                    alertDialog.setView(wv);
                    alertDialog.setIcon(R.drawable.ic_menu_gallery);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog.show();

                    break;
                case 3:
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Same pattern as submitBeneficiary, but the reply goes to handler case 1, where it is parsed
     * as an IFSC list. A creation failure makes case 1 try to parse the exception text, which
     * fails and is only printed.
     */
    private void fetchIfscList(String myurl) {
        try {
            System.out.println("output:........" + myurl.replaceAll("Password=[^&]*", "Password=***"));

            new HttpTask(getActivity(), myurl, new ResponseListener() {
                @Override
                public void onResponse(String responseData) {

                    responseText = responseData;
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onError() {
                    loader.dismiss();
                    showMessage("Network error, please try again");
                }
            }).execute();

        } catch (Exception ex) {
            responseText = ex.getMessage();
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Returns the text of the first child of the first sTag element under eElement, e.g.
     * <status>Success</status> gives "Success". An empty tag has no child and gives "". If the tag
     * is absent, item(0) is null and the call throws, so callers rely on their catch blocks.
     */
    private static String getTagValue(String sTag, Element eElement) {

        NodeList nodeList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = "";
        if (node != null) {
            value = nodeList.item(0).getNodeValue();
        }
        return value;

    }

    /**
     * Shows messagetxt in a dialog built from my_dialog. The layout's own Ok button dismisses it,
     * so its listener is attached to the created dialog after showing.
     */
    private void showMessage(String messagetxt) {

        ViewGroup viewGroup = rootView.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);

        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();

            }
        });
    }


    /**
     * List adapter over IFSC entries that shows bank names and supports prefix search.
     * originalList keeps every entry and filteredList holds what is displayed. Both start as the
     * same list, and filtering replaces only filteredList.
     */
    public class IfscAdapter extends BaseAdapter implements Filterable {
        private ArrayList<IfscEntry> originalList;
        private ArrayList<IfscEntry> filteredList;
        LayoutInflater inflater;

        public IfscAdapter(Context context, ArrayList<IfscEntry> entries) {
            originalList = entries;
            filteredList = entries;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Count and positions refer to the filtered list, so they change after each filter.
            return filteredList.size();
        }

        @Override
        public Object getItem(int location) {
            return location;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.ifsc_row, null);
                holder.container = convertView.findViewById(R.id.llContainer);
                holder.nameView = convertView.findViewById(R.id.tvName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameView.setText(filteredList.get(position).bankName);
            // The click listener is reset on every bind because a recycled row may now show a
            // different position. Tapping puts that entry's IFSC code into the dialog's text view.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ifscText.setText(filteredList.get(position).ifscCode);
                }
            });
            return convertView;
        }


        @Override
        public Filter getFilter() {
            // A new Filter is returned on each call. performFiltering runs on a worker thread and
            // publishResults on the UI thread, which is why the list swap and notify happen only
            // in publishResults.
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    filteredList = (ArrayList<IfscEntry>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    FilterResults results = new FilterResults();
                    ArrayList<IfscEntry> FilteredArrList = new ArrayList<>();

                    if (originalList == null) {
                        originalList = new ArrayList<>(filteredList);
                    }

                    // An empty query restores the full list, so clearing the search box shows
                    // every bank again.
                    if (constraint == null || constraint.length() == 0) {

                        results.count = originalList.size();
                        results.values = originalList;
                    } else {
                        // Matching is a case-insensitive prefix test on bank name. Query "sta"
                        // keeps "State Bank", whose lowercase form "state bank" starts with "sta",
                        // but drops "Bank of State".
                        constraint = constraint.toString().toLowerCase();
                        for (int i = 0; i < originalList.size(); i++) {
                            String data = originalList.get(i).bankName;
                            if (data.toLowerCase().startsWith(constraint.toString())) {
                                // Matches are copied into new entries, so the filtered list shares
                                // no entry objects with originalList.
                                FilteredArrList.add(new IfscEntry(originalList.get(i).id, originalList.get(i).bankName, originalList.get(i).ifscCode));
                            }
                        }
                        results.count = FilteredArrList.size();
                        results.values = FilteredArrList;

                    }
                    return results;
                }
            };
        }


        /**
         * Caches the row's container and name views so recycled rows skip the lookups.
         */
        private class ViewHolder {
            LinearLayout container;
            TextView nameView;
        }
    }
}
