import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ixberix.ebook.R;
import com.ixberix.ebook.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

	@Test
	public void loggedOutShowsVisitorCoursesAndLoginCell() throws Exception {
		MainActivity.selected = 0;
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		GridView gv = (GridView) main.findViewById(R.id.gv);
		waitFor(() -> gv.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_register).getVisibility());
		View course = gv.getAdapter().getView(0, null, gv);
		assertEquals("Basic accounting", ((TextView) course.findViewById(R.id.tv_course_name)).getText().toString());
		View login = gv.getAdapter().getView(1, null, gv);
		assertEquals(View.VISIBLE, login.findViewById(R.id.bookshelf_login).getVisibility());
	}
}
