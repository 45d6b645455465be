/*
 * Binds each subject's attestation values to one row of a list, reading them from the ContactCard
 * slots listed in the class comment. Rows are inflated once and then reused through convertView,
 * and ItemAdapter supplies the row count and the limit.
 */
package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.core.shared.data.model.ContactCard;
import kz.seltevan.univer.android.R;

/**
 * One attestation_item row per subject. The values sit in ContactCard's slots as
 * AttestationActivity stores them: name in kind, credit in code, RK1 in city, midterm in region,
 * RK2 in zip, result in phone, total in email, GPA in website, letter in notes, text in status.
 */
public class AttestationAdapter extends ItemAdapter<ContactCard> {
    /**
     * Built on the first bind from the inherited context and kept for every later row.
     */
    private LayoutInflater inflater;

    public AttestationAdapter(Activity activity, List<ContactCard> items) {
        super(activity, items);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = LayoutInflater.from(context);
        // A recycled row already has the attestation_item layout, so only its texts are reset
        // below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.attestation_item, parent, false);

        // All ten texts are set on every bind, so a reused row keeps nothing from the subject it
        // showed before.
        ContactCard item = items.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getKind());
        ((TextView) convertView.findViewById(R.id.credit)).setText(item.getCode());
        ((TextView) convertView.findViewById(R.id.rk1)).setText(item.getCity());
        ((TextView) convertView.findViewById(R.id.mt)).setText(item.getRegion());
        ((TextView) convertView.findViewById(R.id.rk2)).setText(item.getZip());
        ((TextView) convertView.findViewById(R.id.result)).setText(item.getPhone());
        ((TextView) convertView.findViewById(R.id.total)).setText(item.getEmail());
        ((TextView) convertView.findViewById(R.id.subject_gpa)).setText(item.getWebsite());
        ((TextView) convertView.findViewById(R.id.letter)).setText(item.getNotes());
        ((TextView) convertView.findViewById(R.id.text)).setText(item.getStatus());
        return convertView;
    }
}
