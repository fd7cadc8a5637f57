// The start command (mvn -q -Pstart test): starts the app under Robolectric with the car kit
// and the web server stand-ins, lets it run for some seconds, then prints the texts of the
// screen the user sees and saves a screenshot of it. With -Dregister=<e-mail> it also fills in
// and sends the registration form, as a user would, when the app shows it.
package com.renrinix.minikitneo2.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renrinix.minikitneo2.android.MainActivity;
import com.renrinix.minikitneo2.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.kit.switchOn(host.application);
        final MainActivity activity = host.launch();
        host.run(3000);

        String email = System.getProperty("register");
        if (email != null && !email.isEmpty() && activity.findViewById(R.id.btnRegister) != null) {
            ((EditText) activity.findViewById(R.id.email)).setText(email);
            ((EditText) activity.findViewById(R.id.email_confirm)).setText(email);
            activity.findViewById(R.id.terms_of_use).performClick();
            host.run(200);
            activity.findViewById(R.id.btnRegister).performClick();
        }
        host.run(5000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);
        File png = new File("target/start-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png);
        System.out.println("Web server stand-in holds: contacts " + host.server.contacts() + ", serials "
                + host.server.serials() + ", usage rows " + host.server.usageRows());
        host.close();
    }

    private static void printTexts(View view) {
        // Only what is on the screen: the pager's other pages lie outside it.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
