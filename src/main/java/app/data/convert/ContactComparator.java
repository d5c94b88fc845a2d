/*
 * Comparator for Contact lists whose sort key is picked by an integer mode and whose direction by
 * a flag. Names go through a Collator for the default locale with SECONDARY strength and canonical
 * decomposition, so case is ignored but accents count. Extensions are normalized, ordered by
 * presence and length, then compared character by character. An unknown mode makes every pair
 * compare equal.
 */
package app.data.convert;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import app.calls.Contact;
import text.Highlighter;
import app.util.StringUtils;

public class ContactComparator implements Comparator<Contact> {
	private final Collator collator;
	private final boolean ascending;
	private final int mode;

	public ContactComparator(int mode, boolean asc) {
		this.mode = mode;
		ascending = asc;
		collator = Collator.getInstance(Locale.getDefault());
		collator.setDecomposition(java.text.Collator.CANONICAL_DECOMPOSITION);
		collator.setStrength(java.text.Collator.SECONDARY);
	}

	private int compareCollated(String o1, String o2) {
		return collator.compare(o1,o2);
	}

	/**
	 * Indexes b at a's positions, so it is reached only after compareEmptyFirst has found both
	 * lengths equal.
	 */
	private int compareChars (String a, String b) {
		for (int i = 0; i < a.length(); i++) {
			if (a.charAt(i)!=b.charAt(i)) {
				return Character.compare(a.charAt(i), b.charAt(i));
			}
		}
		return 0;
	}

	/**
	 * An absent a sorts before a present b, and a present a after an absent b. Otherwise the
	 * shorter string comes first, so "12" precedes "100".
	 */
	private int compareEmptyFirst (String a, String b) {
		int result=0;
		if (!StringUtils.isPresent(a)) {
			result=StringUtils.isPresent(b) ? -1 : 0;
		} else if (!StringUtils.isPresent(b)) {
			result=1;
		}
		return (result==0) ? Integer.compare(a.length(),b.length()) : result;
	}

	@Override
	public int compare(Contact one, Contact two) {
		int result=0;
		switch (mode) {
			// Starred contacts come first in either direction: the arguments are swapped and the
			// ascending flag is not read.
			case 6: result = Boolean.compare(two.starred,one.starred); break;
			case 0: result = (ascending) ? one.compareTo(two) : two.compareTo(one); break;
			case 3: result = compareCollated(
					ascending ? one.getDisplayName() : two.getDisplayName(),
					ascending ? two.getDisplayName() : one.getDisplayName()
			); break;
			case 1:
				result = compareCollated(
						ascending ? one.getFirstName() : two.getFirstName(),
						ascending ? two.getFirstName() : one.getFirstName()
				);
				// The last-name tie-breaker is always ascending, whatever the direction flag.
				if (result==0) {
					result = compareCollated(one.getLastName(), two.getLastName());
				}
				break;
			case 2:
				result = compareCollated(
						ascending ? one.getLastName() : two.getLastName(),
						ascending ?  two.getLastName() : one.getLastName()
				);
				if (result==0) {
					result = compareCollated(one.getFirstName(), two.getFirstName());
				}
				break;
			case 5: {
				String numOne="";
				if (one.getBestPhone().length()==10) {
					numOne+="";
				}
				numOne+=one.getBestPhone();
				String numTwo="";
				if (two.getBestPhone().length()==10) {
					numTwo+="";
				}
				numTwo+=two.getBestPhone();
				// Numbers are compared as plain strings, character by character, not by numeric
				// value.
				result = (ascending) ? numOne.compareTo(numTwo) : numTwo.compareTo(numOne);
			} break;
			case 4: {
				String extOne=Highlighter.normalize(one.getExtension());
				String extTwo=Highlighter.normalize(two.getExtension());
				if (ascending) {
					result=compareEmptyFirst(extOne,extTwo);
					if (result==0) {
						result=compareChars(extOne,extTwo);
					}
				} else {
					result=compareEmptyFirst(extTwo,extOne);
					if (result==0) {
						result=compareChars(extTwo,extOne);
					}
				}

				// Equal extensions fall back to first name, in ascending order whatever the
				// direction.
				if (result==0) {
					result = compareCollated(one.getFirstName(), two.getFirstName());
				}
			} break;
		}
		return result;
	}
}
