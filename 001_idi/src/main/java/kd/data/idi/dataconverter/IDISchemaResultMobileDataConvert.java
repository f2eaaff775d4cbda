/*
 * Adapts the PC conversion of a schema result for mobile display by overriding the parent's hooks.
 * The parent's conversion drives the work, and these overrides adjust styles, icons and header
 * text as it goes. The returned map is flagged as non-PC. Compliant and undetected check rows are
 * merged into one expandable summary row when there are at least two of them, and card borders
 * alternate colour by index.
 */
package kd.data.idi.dataconverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.data.idi.data.AreaResult;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.DecisionResult;
import kd.data.idi.data.LinkUpBillResult;
import kd.data.idi.data.MobileRelationItem;
import kd.data.idi.data.Schema;
import kd.data.idi.data.SchemaResult;
import kd.data.idi.data.show.CardModel;
import kd.data.idi.data.show.CardRowModel;
import kd.data.idi.data.show.IconItemModel;
import kd.data.idi.data.show.ItemModel;
import kd.data.idi.data.show.TextItemModel;

public class IDISchemaResultMobileDataConvert extends IDISchemaResultPCDataConvert {

    @Override
    public Map<String, Object> convertObject(SchemaResult obj, Schema schema) {
        // The parent builds the whole map. Only the platform flag is overwritten, so all other
        // keys come unchanged from the PC conversion.
        Map<String, Object> data = super.convertObject(obj, schema);

        data.put("isPC", Boolean.FALSE);
        return data;
    }

    @Override
    protected List<CardRowModel> createHeader(Schema schema, SchemaResult obj) {

        List<CardRowModel> list = super.createHeader(schema, obj);

        // This assumes the parent always returns at least one header row. An empty list would
        // throw here.
        CardRowModel headerModel = list.get(0);
        headerModel.addMainStyle("max-width", "190px");
        return list;
    }

    @Override
    protected String defaultHeadertxt() {
        return ResManager.loadKDString("查看小k洞察详情","IDISchemaResultMobileDataConvert_2","data-idi-core",new Object[0]);
    }

    @Override
    protected CardModel createCard(int index, AreaResult area) {
        // A null card from the parent is passed through without styling, so callers must still
        // handle null.
        CardModel cardModel = super.createCard(index, area);

        if(cardModel== null) {
            return null;
        } else {
            // The border colour alternates with card position. For example, index 0 and 2 get the
            // red value and index 1 gets the blue value. Only the left border stays visible.
            cardModel.addCardStyle("border-left-color", index % 2 == 0 ? "#EA5E56" : "#4598F0");
            cardModel.addCardStyle("border-top", "0px");
            cardModel.addCardStyle("border-right", "0px");
            cardModel.addCardStyle("border-bottom", "0px");
            cardModel.addCardStyle("background-color", "#ffffff");
            return cardModel;
        }
    }

    @Override
    protected void createTotalRow(List<CardRowModel> cardRowModelList, List<CardRowModel> statisticCardRowModelList) {

        int st = 0;
        int ex = 0;
        List<MobileRelationItem> dataList = new ArrayList<>();
        List<MobileRelationItem> exlist = new ArrayList<>();

        List<CardRowModel> removeCardRow = new ArrayList<>();

        // Collapse compliant and undetected check rows into one summary row
        for(CardRowModel card: statisticCardRowModelList){

            List<ItemModel> itemModels = card.getMainDesc();
            // Each statistic row must start with an IconItemModel, followed by a TextItemModel at
            // position 1. Otherwise the casts below throw ClassCastException.
            ItemModel itemModel = itemModels.get(0);
            IconItemModel iconItemModel = (IconItemModel)itemModel;

            String image = iconItemModel.getIconName();

            // The match is a substring search on the icon name. A row whose icon matches neither
            // "agree" nor "exception" is counted nowhere and stays in the output.
            if(image.indexOf("agree") > -1){
                st ++;
                TextItemModel textItemModel = (TextItemModel) itemModels.get(1);
                dataList.add(new MobileRelationItem(textItemModel.getContent(),"agree"));
                removeCardRow.add(card);
            } else if(image.indexOf("exception") > -1){
                ex ++;
                TextItemModel textItemModel = (TextItemModel) itemModels.get(1);
                exlist.add(new MobileRelationItem(textItemModel.getContent(),"none"));
                removeCardRow.add(card);
            }
        }

        StringBuilder sb = new StringBuilder();
        // A summary is built only for two or more matched rows. With exactly one match the text
        // stays empty, so nothing is added or removed and that row keeps its normal form. With 3
        // compliant and 1 undetected, the text joins both localized counts.
        if(st + ex > 1) {
            if (st > 0) {
                sb.append(String.format(ResManager.loadKDString("%d项检查项合规","IDISchemaResultMobileDataConvert_0","data-idi-core",new Object[0]), st));
            }

            if (ex > 0) {
                sb.append(String.format(ResManager.loadKDString("%d项检查项未正常检测出","IDISchemaResultMobileDataConvert_1","data-idi-core",new Object[0]) , ex));
            }
        }

        if(sb.length() > 0){

            // An empty decision and front-end result are passed only so that the inherited row
            // builder can render the summary text.
            DecisionResult decisionResult = new DecisionResult();
            decisionResult.setShowText(sb.toString());
            DecisionFrontEndResult frontEndResult = new DecisionFrontEndResult();
            decisionResult.setFrontEndResult(frontEndResult);
            Decision decision = new Decision();
            decisionResult.setDecision(decision);

            CardRowModel cardRowModel = createCardRow(decisionResult, null, null , null);
            List<ItemModel> list = cardRowModel.getSecondDesc();
            // This assumes the built row's second area starts with an icon. That icon is turned
            // into a rotated arrow, and removing "display" clears any hide rule put on it, which
            // keeps it visible.
            IconItemModel iconItemModel = (IconItemModel)list.get(0);
            iconItemModel.setIconName("arrow.png");
            iconItemModel.addItemStyle("transform","rotate(270deg)");
            iconItemModel.getItemStyle().remove("display");
            iconItemModel.addImageStyle("width","24px");
            iconItemModel.addImageStyle("height","24px");

            cardRowModelList.add(cardRowModel);

            // Compliant items come first and undetected ones follow, so 3 + 1 yields four detail
            // entries in that order.
            dataList.addAll(exlist);
            if(!dataList.isEmpty()){
                cardRowModel.setDataList(dataList);
            }

             // The originals are removed from the output list after the summary is appended. The
             // new row is not in the removal list, so it survives.
             cardRowModelList.removeAll(removeCardRow);

        }

    }

    @Override
    protected void tableDataIconStyleChange(IconItemModel iconItemModel) {
        iconItemModel.addItemStyle("display","none");
    }

    @Override
    protected void invoiceRowStyle(IconItemModel iconItemModel, CardRowModel cardRowModel) {
        // The icon argument is ignored here. The second area is hidden and the main area takes the
        // full width.
        cardRowModel.addSecondStyle("display","none");
        cardRowModel.addMainStyle("width","100%");
    }

    @Override
    protected IconItemModel createCardRowIcon(DecisionResult d) {
        String status = d.getStatus();
        if(!StringUtils.isEmpty(status)){
            // The constructor's icon name is replaced at once by the one mapped from the status.
            // An empty or null status yields no icon.
            IconItemModel iconItemModel = new IconItemModel("block.png");
            iconItemModel.setIconName(getIcon(status));
            return iconItemModel;
        }
        return null;
    }

    @Override
    protected void cardRowStyle(CardRowModel cardRowModel, IconItemModel iconItemModel,List<ItemModel> secondList) {
        if(iconItemModel != null){
            iconItemModel.addItemStyle("display","none");
        }

        // A row with no secondary items gets 91% width for its main area. Otherwise the main and
        // second areas are split 50% and 46%, with the second area right-aligned.
        if(secondList.isEmpty()){
            cardRowModel.addMainStyle("width","91%");
        } else{
            cardRowModel.addMainStyle("width","50%");
            cardRowModel.setSecondDesc(secondList);
            cardRowModel.addSecondStyle("width","46%");
            cardRowModel.addSecondStyle("justify-content","flex-end");
        }
    }

    @Override
    protected IconItemModel createCardRowIcon(LinkUpBillResult d) {
        String status = d.getStatus();
        if(!StringUtils.isEmpty(status)) {
            // This mirrors the decision-result variant: no icon when the status is empty,
            // otherwise the status's mapped icon.
            IconItemModel iconItemModel = new IconItemModel("block.png");
            iconItemModel.setIconName(getIcon(status));
            return iconItemModel;
        }
        return null;
    }
}
