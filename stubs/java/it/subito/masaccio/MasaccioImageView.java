// Stand-in for it.subito.masaccio.MasaccioImageView (masaccio-library), which no registry serves.
// It does only this: it is a plain ImageView. The library's face-detecting crop is not rebuilt.
package it.subito.masaccio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MasaccioImageView extends ImageView {
	public MasaccioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MasaccioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
