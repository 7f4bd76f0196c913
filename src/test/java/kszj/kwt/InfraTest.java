package kszj.kwt;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubRunner;

@RunWith(StubRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class InfraTest {
    @Test
    public void serversAnswer() throws Exception {
        assertEquals("kszj.kwt", RuntimeEnvironment.getApplication().getPackageName());
        HttpURLConnection c = (HttpURLConnection) new URL("https://kuang.scpta.gov.cn/nothing").openConnection();
        assertEquals(404, c.getResponseCode());
    }
}
