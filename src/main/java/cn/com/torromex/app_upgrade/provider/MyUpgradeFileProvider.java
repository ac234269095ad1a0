package cn.com.torromex.app_upgrade.provider;

import androidx.core.content.FileProvider;

/**
 * 升级包安装使用的FileProvider，授权为 包名 + ".fileprovider"
 */
public class MyUpgradeFileProvider extends FileProvider {
}
