/*
 * Runs BlogTask's reply handling directly on a JSON string containing one post. It then passes the
 * listener's list through a Bundle that is written to a Parcel and read back. The test checks that
 * each post field survives the round trip.
 */
package foodie.blog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;

import foodie.mock.foodie4mock.models.Blog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Blog posts as the home screen gets them and hands them to the blog list in a Bundle. */
@RunWith(RobolectricTestRunner.class)
public class BlogTaskTest {
	/**
	 * Set from the listener callback.
	 */
	private List<Blog> posts;

	@Test
	public void blogPostsReachTheBlogListWhole() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		new BlogTask(activity, "http://blog.example/api", new BlogListener() {
			public void onQueryStart(boolean start) {}
			// Calling onPostExecute directly runs no background work, so posts is filled before
			// the next statement.
			public void onQueryFinish(boolean success, List<Blog> p) { posts = p; }
		}).onPostExecute("{\"posts\":[{\"title\":\"Spring\",\"slug\":\"spring-greens\",\"content\":\"<p>Greens</p>\",\"date\":\"2024-05-01 10:00:00\","
				+ "\"attachments\":[{\"images\":{\"full\":{\"url\":\"http://blog.example/s.jpg\",\"width\":640,\"height\":320}}}]}]}");

		Bundle args = new Bundle();
		args.putParcelableArrayList("posts", new ArrayList<Blog>(posts));
		Parcel parcel = Parcel.obtain();
		args.writeToParcel(parcel, 0);
		// The parcel has to be rewound to its start before it can be read back.
		parcel.setDataPosition(0);
		Bundle read = Bundle.CREATOR.createFromParcel(parcel);
		// Without Blog's class loader, the Bundle cannot find the class needed to rebuild the
		// posts when unparcelling.
		read.setClassLoader(Blog.class.getClassLoader());
		Blog post = read.<Blog>getParcelableArrayList("posts").get(0);

		assertEquals("Spring", post.getTitle());
		assertEquals("<p>Greens</p>", post.getHtmlContent());
		assertEquals("spring-greens", post.getSlug());
		assertEquals("http://blog.example/s.jpg", post.getImageUrl());
		// The height comes from attachments, images, full, height in the reply.
		assertEquals(320, post.getImageHeight());
		// The date is compared with the parsed object instead of a literal, so the check does not
		// depend on how the date string is turned into a value.
		assertEquals(posts.get(0).getDate(), post.getDate());
	}
}
