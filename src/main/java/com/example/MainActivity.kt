package com.example

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

// Signed-in header: app logo, app name and the account line.
@Composable
private fun AuthenticatedHeaderTitle(email: String, uid: String) {
    // Centring vertically lines the 30dp logo up with the two-line title and account column.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.vivex_logo),
            contentDescription = stringResource(R.string.cd_hero_banner),
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = stringResource(R.string.app_name),
                color = textPrimary,
                style = MaterialTheme.typography.titleLarge
            )
            // Falls back to the uid when the account has no e-mail.
            Text(
                text = email.ifBlank { uid },
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Top-bar actions: the membership toggle button and the sign-out button.
@Composable
private fun RowScope.AuthenticatedTopBarActions(
    isHighlighted: Boolean,
    showMembershipScreen: MutableState<Boolean>,
    onSignOut: () -> Unit,
    plansBadgeText: String
) {
    // The neutral look applies only while the membership screen is hidden and the badge is not
    // highlighted; either condition switches to the crimson fill, and the border below uses the
    // same test so fill and outline always change together.
    val containerColor = if (!showMembershipScreen.value && !isHighlighted) {
        obsidianSurface
    } else {
        crimsonPrimaryContainer
    }
    // Modifier order matters: the touch-target minimum is applied before the clip, and the click
    // comes after it, so the ripple follows the 8dp rounded corners. The click flips the shared
    // state, so one button both opens and closes the membership screen.
    Surface(
        modifier = Modifier
            .padding(end = 4.dp)
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(8.dp))
            .clickable { showMembershipScreen.value = !showMembershipScreen.value }
            .testTag("top_membership_button"),
        shape = RoundedCornerShape(8.dp),
        color = containerColor,
        border = BorderStroke(
            1.dp,
            if (!showMembershipScreen.value && !isHighlighted) obsidianBorder else crimsonPrimary
        )
    ) {
        planBadgeContent(isHighlighted, plansBadgeText, showMembershipScreen)
    }
    // The tag lets UI tests find the sign-out button.
    IconButton(
        onClick = onSignOut,
        modifier = Modifier.testTag("sign_out_button")
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = null
        )
    }
}
