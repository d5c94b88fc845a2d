/*
 * Shows contacts in a RecyclerView with diffing, letter sections for fast scrolling, and text
 * search. setContacts orders the list by the current sort mode, then updateSections rebuilds the
 * letter-to-position map and the sorted letter array and submits the list. The filter's
 * publishResults and clearSearch also end in updateSections. Two lists are shared: allContacts
 * holds the last full set, and contacts holds the list currently shown, whether sorted or
 * filtered. setSortMode and setSortAscending only store values, so they take effect at the next
 * setContacts call, or on the next bind for the sort mode.
 */
package app.contacts;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ImageLoader;
import app.auth.NumberFormatter;
import app.calls.Contact;
import app.data.convert.ContactComparator;
import app.data.convert.CoreListener;
import app.databinding.ContactItemBinding;
import com.redcloud.mobile.R;
import logging.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactAdapter2 extends ListAdapter<Contact, ContactAdapter2.ContactViewHolder> implements SectionIndexer, Filterable
{
	private CoreListener clickListener;
	private final boolean selectable;
	/**
	 * Full list from the constructor or the last setContacts call; a search that does not extend
	 * the previous query restarts from here.
	 */
	private List<Contact> allContacts;
	/**
	 * List currently shown. In sort modes 1 to 3 it is the same object as allContacts, which is
	 * sorted in place; in mode 0 it is a new list.
	 */
	private List<Contact> contacts;
	private Filter filter;
	/**
	 * Maps an upper-cased first letter to the position of the first non-starred contact with that
	 * letter. LinkedHashMap keeps entries in list order.
	 */
	private HashMap<String, Integer> sectionIndex = new LinkedHashMap<>();
	private String[] sectionLetters;
	/**
	 * 0 groups starred and recent contacts, and 1 to 3 sort by a comparator key. Any other value,
	 * such as -1, leaves setContacts keeping the input order.
	 */
	private int sortMode = 2;
	private boolean sortAscending = true;

	/**
	 * Returns null for an index outside 0 to getItemCount()-1 instead of throwing; with 5 items,
	 * index 5 gives null.
	 */
	public Contact getContactAt(int index)
	{
		if(index >= 0 && index < getItemCount())
			return getItem(index);
		else
			return null;
	}

	public static class ContactViewHolder extends RecyclerView.ViewHolder
	{
		private final CircleImageView avatarImage;
		private final TextView initialsText;
		private final ContactItemBinding binding;
		private final View rootView;

		/**
		 * Caches the avatar and initials views from the binding root so onBindViewHolder can set
		 * them directly.
		 */
		public ContactViewHolder(ContactItemBinding binding)
		{
			super(binding.getRoot());
			this.rootView = binding.getRoot();
			this.avatarImage = rootView.findViewById(R.id.contact_item_circle_image);
			this.initialsText = rootView.findViewById(R.id.contact_item_image_initials);
			this.binding = binding;
		}

		public void bind(Contact contact)
		{
			binding.setContact(contact);
			// Applies the bound values at once rather than on the next frame, so the row is
			// correct before it is drawn.
			binding.executePendingBindings();
		}
	}

	/**
	 * The list is stored as both contacts and allContacts without a copy. The loop builds sections
	 * from last-name initials, but updateSections at the end replaces the map and letters with
	 * keys chosen by sortMode and submits the list.
	 */
	public ContactAdapter2(ArrayList<Contact> data, CoreListener clickListener, boolean selectable)
	{
		super(diffCallback);
		this.contacts = data;
		this.allContacts = data;
		this.clickListener = clickListener;
		this.selectable = selectable;

		sectionIndex = new LinkedHashMap<>();

		if (data != null) {

			if (data.size() > 0) {
				for (int x = 0; x < data.size(); x++) {
					Contact contact = data.get(x);
					if (contact != null) {
						String lastName = data.get(x).getLastName();
						if (lastName != null) {
							if (lastName.length() > 0) {
								String ch = lastName.substring(0, 1);
								ch = ch.toUpperCase(Locale.getDefault());

								if (!sectionIndex.containsKey(ch)) {
									// Only the first occurrence of a letter is kept; Adams, Brown,
									// Avery gives A→0 and B→1.
									sectionIndex.put(ch, x);
								}
							}
						}
					}
				}
			}

		}

		Set<String> sectionLetters = sectionIndex.keySet();

		ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

		Collections.sort(sectionList);

		this.sectionLetters = new String[sectionList.size()];

		sectionList.toArray(this.sectionLetters);

		updateSections();
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position)
	{

		Contact contact = getItem(position);
		Context context = holder.avatarImage.getContext();


		ContactItemBinding binding = holder.binding;

		// Passes the current search text to the row; this is empty when no filter has been created
		// yet.
		binding.setQuery(filter != null ? ((ContactFilter)filter).getQuery() : "");
		binding.setSelectable(selectable);
		binding.setPosition(position);

		// The avatar is loaded only when the URL is non-empty and gravatar is enabled; otherwise a
		// grey background with initials is shown.
		if(!contact.getAvatarUrl().equals("") && ImageLoader.isGravitarEnabled(context))
		{
			String initials = contact.getInitials();

			holder.initialsText.setText(initials);

			ImageLoader.load(new ImageLoader.ImageRequest(context).setUrl(contact.getAvatarUrl()).setPlaceholderId(R.color.grey_icon_background)
					.setDrawableListener(new com.bumptech.glide.request.RequestListener<Drawable>()
			{
				@Override
				public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource)
				{
					// When loading fails, initials are shown over the grey background. Returning
					// false lets Glide still run its own error handling.
					holder.avatarImage.setImageResource(R.color.grey_icon_background);
					holder.initialsText.setVisibility(View.VISIBLE);
					holder.initialsText.setText(initials);
					holder.initialsText.bringToFront();
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource)
				{
					// Returning false lets Glide put the loaded drawable into the view.
					holder.initialsText.setVisibility(View.INVISIBLE);
					return false;
				}
			}).setImageView(holder.avatarImage));
		}
		else
		{
			holder.avatarImage.setImageResource(R.color.grey_icon_background);

			holder.initialsText.setVisibility(View.VISIBLE);

			holder.initialsText.setText(contact.getInitials());
		}


		// If reading the initial throws, the error is logged and the highlight keeps whatever
		// value the binding already held.
		try
		{
			Integer index;
			String key;
			// Modes 2 and -1 use getInitial(), the other modes the last-name initial; this must
			// match the key choice in updateSections.
			if(sortMode == 2 || sortMode == -1)
			{
				key = contact.getInitial();
			}
			else
			{
				key = contact.getLastNameInitial();
			}

			// Example: in mode 2 the map holds A→0. A non-starred contact with initial A at
			// position 0 gets the header, while one at position 1 does not.
			index = sectionIndex.get(key);

			boolean highlighted = false;

			// Only the first entry of a letter section gets the header, and starred contacts never do
			if(index != null && index == position && !contact.starred && (sortMode == 2 || sortMode == 3 || sortMode == -1))
				highlighted = true;

			binding.setHighlighted(highlighted);
		}
		catch(Exception ex)
		{
			Logger.debug("ContactAdapter", "No sorting letter");
		}

		binding.setSortMode(sortMode);
		// Reads the adapter position at click time rather than the bound position, so the right
		// contact is reported after the list changes. NO_POSITION during a removal is ignored.
		holder.rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int adapterPosition = holder.getAdapterPosition();
				if(clickListener != null && adapterPosition != RecyclerView.NO_POSITION)
					clickListener.onCoreUpdate(getItem(adapterPosition));
			}
		});
		holder.bind(contact);
	}

	/**
	 * Clears the stored query so the next filtering starts from allContacts. updateSections then
	 * resubmits the current contacts unchanged.
	 */
	public void clearSearch()
	{
		if(filter != null)
		{
			((ContactFilter)filter).setQuery("");
		}

		updateSections();
	}

	/**
	 * contacts must be non-null. In mode 0, sortPriority -1 and 1 go to recents and 0 and 2 go to
	 * starred; any other priority is left out. Both groups are sorted by key 1, and sortAscending
	 * only decides which group comes first.
	 */
	public void setContacts(List<Contact> contacts, boolean sort)
	{

		Logger.debug("ContactAdapter", "setData() called, size before sorting is " + contacts.size());

		this.contacts = contacts;
		this.allContacts = contacts;

		switch(sortMode)
		{
			case 0:
				this.contacts = new ArrayList<>();

				List<Contact> starred = new ArrayList<>();
				List<Contact> recents = new ArrayList<>();

				for(Contact contact : contacts)
				{
					switch(contact.sortPriority)
					{
						case -1:
						case 1:
							recents.add(contact);
							break;
						case 0:
						case 2:
							starred.add(contact);
							break;
					}
				}
				starred.sort(new ContactComparator(1, true));
				recents.sort(new ContactComparator(1, true));

				if(sortAscending)
				{
					this.contacts.addAll(starred);
					this.contacts.addAll(recents);
				}
				else
				{
					this.contacts.addAll(recents);
					this.contacts.addAll(starred);
				}
				break;
			case 1:
				contacts.sort(new ContactComparator(4, sortAscending));
				break;
			case 2:
				contacts.sort(new ContactComparator(1, sortAscending));
				break;
			case 3:
				contacts.sort(new ContactComparator(2, sortAscending));
				break;
		}

		if(sort)
		{
			// A final stable sort by key 6 over the whole shown list; contacts with equal keys
			// keep the order set above.
			this.contacts.sort(new ContactComparator(6, true));
		}

		Logger.debug("ContactAdapter", "setData() called, size after sorting is " + contacts.size());

		updateSections();
	}

	/**
	 * Rebuilds the sections from contacts, using last-name initials in mode 3 and getInitial
	 * otherwise. It stops at the first null entry and skips starred contacts and empty initials.
	 * If contacts is null it returns before submitting anything.
	 */
	public void updateSections()
	{
		sectionIndex = new LinkedHashMap<>();

		if(contacts == null)
			return;

		for(int x = 0; x < contacts.size(); x++)
		{
			if(contacts.get(x) == null)
				break;

			String ch;
			if(sortMode == 3)
				ch = contacts.get(x).getLastNameInitial();
			else
				ch = contacts.get(x).getInitial();

			if(ch.length() > 0 && x < contacts.size() && !contacts.get(x).starred)
			{
				ch = ch.substring(0, 1);
				ch = ch.toUpperCase(Locale.getDefault());


				if (!sectionIndex.containsKey(ch))
				{
					sectionIndex.put(ch, x);
				}
			}
		}

		// Letters are copied and sorted, so getSections is alphabetical while sectionIndex stays
		// in list order. A descending list Z, A gives the map Z→0, A→1 and the letters [A, Z].
		Set<String> sectionLetters = new HashSet<>();

		sectionLetters.addAll(this.sectionIndex.keySet());

		ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

		Collections.sort(sectionList);

		this.sectionLetters = new String[sectionList.size()];

		sectionList.toArray(this.sectionLetters);


		// Hands the list to ListAdapter, which diffs it in the background and updates the rows
		// once diffing is done.
		submitList(contacts);
	}

	@Override
	public Filter getFilter()
	{
		// Created lazily and reused, so the query it keeps survives between searches.
		if(filter == null)
			filter = new ContactFilter();

		return filter;
	}

	/**
	 * Reuses a single FilterResults object for every call.
	 */
	private class ContactFilter extends Filter
	{
		private final Filter.FilterResults results;

		ContactFilter()
		{
			this.results = new Filter.FilterResults();
		}

		/**
		 * Names are compared case-insensitively in upper case for the default locale. Numbers are
		 * formatted and checked against the upper-cased query. For example, "ann" becomes "ANN"
		 * and matches "Joanne". Because of the else-if chain, a contact is added once even when
		 * several fields match.
		 */
		public void filterContacts(List<Contact> contacts, CharSequence search)
		{
			List<Contact> filtered = new ArrayList<>();

			for(Contact contact : contacts)
			{

				String query = search.toString();

				Locale locale = Locale.getDefault();

				String first = contact.getFirstName().toUpperCase(locale);
				String last = contact.getLastName().toUpperCase(locale);
				String display = contact.getDisplayName().toUpperCase(locale);
				String ext = NumberFormatter.formatNumber(contact.getExtension());
				String work = NumberFormatter.formatNumber(contact.getWorkNumber());
				String home = NumberFormatter.formatNumber(contact.getHomeNumber());
				String cell = NumberFormatter.formatNumber(contact.getCellPhone());

				query = query.toUpperCase(locale);

				if(first.contains(query) || last.contains(query))
				{
					filtered.add(contact);
				}


				else if(display.contains(query))
				{
					filtered.add(contact);
				}


				else if(ext.contains(query) || work.contains(query) || home.contains(query) || cell.contains(query))
				{
					filtered.add(contact);
				}
			}

			results.values = filtered;
			results.count = filtered.size();
		}


		private String query = "";

		@Override
		protected FilterResults performFiltering(CharSequence search)
		{
			// A null or empty search returns allContacts as is.
			if(search == null || search.length() == 0)
			{
				results.values = allContacts;
				results.count = allContacts.size();

				query = "";
			}
			else
			{
				// When the query does not extend the previous one, the search restarts from the full
				// list because the current list was narrowed by the previous query. Otherwise the
				// already filtered list is narrowed further.
				if(!search.toString().startsWith(query))
				{
					filterContacts(allContacts, search);
				}
				else
				{
					filterContacts(contacts, search);
				}
			}

			// The query is saved after filtering so the next call can tell whether it extends it;
			// onBindViewHolder reads it for highlighting.
			query = search != null ? search.toString() : "";

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Android calls this on the UI thread after performFiltering runs on a worker thread.
			// It swaps in the filtered list and rebuilds the sections.
			contacts = (List<Contact>)results.values;
			updateSections();
		}

		public String getQuery()
		{
			return query;

		}

		public void setQuery(String query)
		{
			this.query = query;
		}
	}

	/**
	 * Rows count as the same item when Contact.equals says so.
	 */
	public static final DiffUtil.ItemCallback<Contact> diffCallback = new DiffUtil.ItemCallback<Contact>()
	{
		@Override
		public boolean areItemsTheSame(Contact oldItem, Contact newItem)
		{
			return oldItem.equals(newItem);
		}

		@Override
		public boolean areContentsTheSame(Contact oldItem, Contact newItem)
		{
			// Contents never count as equal, so every row is rebound and its name, highlight and
			// position stay current.
			return false;
		}
	};


	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup container, int viewType)
	{
		// The parent supplies the layout params, but attachToParent is false because RecyclerView
		// attaches the view itself.
		return new ContactViewHolder(DataBindingUtil.inflate(LayoutInflater.from(container.getContext()), R.layout.item_contact, container, false));
	}

	/**
	 * Only stored; the next setContacts call applies it.
	 */
	public void setSortAscending(boolean sortAscending)
	{
		this.sortAscending = sortAscending;
	}

	public void setClickListener(CoreListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	public Object[] getSections()
	{
		return sectionLetters;
	}

	@Override
	public int getPositionForSection(int section)
	{
		// Returns the list position of the first contact under the letter at that index of the
		// sorted letters.
		return sectionIndex.get(sectionLetters[section]);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// Returns section 0 for any position.
		return 0;
	}

	/**
	 * Only stored; setContacts, updateSections and the next bind read it.
	 */
	public void setSortMode(int mode)
	{
		this.sortMode = mode;
	}

}
