/*
 * Carries the result of one AudioItem's info request back to the owning player: a result goes to
 * showItemInfo, and an error can only change the owner's downloadMessage.
 */
package com.renlera.song;

final class ItemDownloadListener implements ItemInfoLoader.ItemCallback
{
  final Audioplayer_1581713190_4d60c153bc owner;
  final AudioItem item;
  
  ItemDownloadListener(Audioplayer_1581713190_4d60c153bc audioplayer_1581713190_4d60c153bc, AudioItem item)
  {
    owner = audioplayer_1581713190_4d60c153bc;
    this.item = item;
  }

  @Override
  public final void onItemInfo(ItemInfo result)
  {
    Audioplayer_1581713190_4d60c153bc.showItemInfo(owner, item, result);
  }

  /**
   * Any other code leaves downloadMessage as it was.
   */
  @Override
  public final void onError(String message, int code)
  {
    // Only the messages of codes -3 and -1 are kept.
    if ((code == -3) || (code == -1))
      owner.downloadMessage = message;
  }
}
