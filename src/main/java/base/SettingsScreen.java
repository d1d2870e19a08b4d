package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The common base of the install screens.
 */
public class SettingsScreen extends AppCompatActivity {
}
