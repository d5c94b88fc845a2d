package app.data.convert;

import app.content.ContentInfo;

public interface ActionListener {

	void onAction(ContentInfo action);
}
